/*
 * Holds the single name view of a non-chapter row, into which ContentAdapter writes either the
 * plain name or the highlighted search HTML.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.listeners.OnContentClickListener

/**
 * ViewHolder для статей.
 */
class ContentItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    //Поля элемента списка.
    val nameArticle: TextView = view.findViewById(R.id.articleContentText)

    fun bind(item: ContentClass, listener: OnContentClickListener) {
        // Each bind overwrites the row's click listener with one tied to the newly bound item.
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
