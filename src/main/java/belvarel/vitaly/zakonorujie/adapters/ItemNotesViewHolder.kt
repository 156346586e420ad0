/*
 * Holds the text, delete icon and divider views of one note row.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener

class ItemNotesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val noteData: TextView = view.findViewById(R.id.noteDataText)
    val noteSmallText: TextView = view.findViewById(R.id.smallUnderNoteText)
    val deleteImage: ImageView = view.findViewById(R.id.deleteView)
    val line: TextView = view.findViewById(R.id.lineContentView)

    /**
     * When listener is null this call attaches no click handler; otherwise a tap anywhere on the
     * row passes the bound NoteClass to it.
     */
    fun bind(item: NoteClass, listener: OnNoteClickListener?) = with(itemView) {
        if (listener != null) {
            setOnClickListener { listener.onClick(item) }
        };
    }
}
