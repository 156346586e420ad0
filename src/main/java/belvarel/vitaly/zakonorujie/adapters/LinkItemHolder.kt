/*
 * Holds the name view of one link row; bind makes a tap anywhere on the row report its LinkClass
 * to the listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.LinkClass
import belvarel.vitaly.zakonorujie.listeners.OnLinkClickListener

class LinkItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById<TextView>(R.id.linkNameText)

    fun bind(item: LinkClass, listener: OnLinkClickListener) = with(itemView) {
        setOnClickListener { listener.onClick(item) }
    }
}
