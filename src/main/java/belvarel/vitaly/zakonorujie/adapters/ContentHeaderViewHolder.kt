/*
 * Holds the title and subtitle views of a chapter header row, which ContentAdapter fills itself.
 * bind makes a tap anywhere on the row report that header's ContentClass to the listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.listeners.OnContentClickListener

/**
 * ViewHolder для заголовков статей.
 */
class ContentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    //Поля элемента списка.
    val headerText: TextView = view.findViewById(R.id.headerContentText)
    val headerSmallText: TextView = view.findViewById(R.id.headerContentSmallText)

    fun bind(item: ContentClass, listener: OnContentClickListener) {
        // Rebinding replaces the earlier listener, so a recycled header reports only its latest
        // item.
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
