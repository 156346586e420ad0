/*
 * Holds the three views of a note row, looked up once when the holder is created. bind makes a tap
 * anywhere on the row pass the given note to the listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener

class ArticleNoteItemHolder (view: View) : RecyclerView.ViewHolder(view) {

    //Поля элемента списка.
    val data: TextView = view.findViewById(R.id.noteDataText)
    val smallText: TextView = view.findViewById(R.id.smallUnderNoteText)
    val deletePic: ImageView = view.findViewById(R.id.deleteView)

    fun bind(item: NoteClass, listener: OnNoteClickListener) {
        // Each bind replaces the row's previous click listener, so a recycled row reports only its
        // most recent note.
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
