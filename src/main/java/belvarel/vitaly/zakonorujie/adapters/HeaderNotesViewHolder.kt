/*
 * Caches a notes header's TextView and can make the whole row clickable for a given NoteClass.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener

class HeaderNotesViewHolder (view: View) : RecyclerView.ViewHolder(view) {
    val headerText : TextView = view.findViewById(R.id.headerNotesText)

    fun bind(item: NoteClass, listener: OnNoteClickListener?) {
        // With a null listener no handler is set, so any handler attached earlier to a reused view
        // stays in place.
        if (listener != null)
            itemView.setOnClickListener { listener.onClick(item) }
    }
}
