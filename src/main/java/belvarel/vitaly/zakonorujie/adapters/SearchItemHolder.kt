/*
 * Holds one search result row: its three text views are looked up once when the holder is built,
 * and bind routes a tap on the whole row to the listener with the result and the query.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.SearchClass
import belvarel.vitaly.zakonorujie.listeners.OnSearchClickListener

class SearchItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val typeText: TextView = view.findViewById(R.id.typeText)
    val dataText: TextView = view.findViewById(R.id.dataText)
    val countText: TextView = view.findViewById(R.id.countText)

    /**
     * Replaced on every bind, so a recycled row reports its current result with the query.
     */
    fun bind(item: SearchClass, query: String, listener: OnSearchClickListener) {
        itemView.setOnClickListener { listener.onClick(item, query) }
    }
}
