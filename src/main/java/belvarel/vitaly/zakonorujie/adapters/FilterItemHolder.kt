/*
 * Holds the name, secondary text and favorite-star views of a filter dialog row, found once per
 * inflated view. bind replaces the row's click handler on each bind, so a recycled row reports the
 * item it currently shows.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.listeners.OnFilterClickListener

class FilterItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.filterNameText)
    val smallName : TextView = view.findViewById(R.id.filterSmallText)
    val starPic : ImageView = view.findViewById(R.id.favoriteFilterPic)

    fun bind(item: FilterClass, listener: OnFilterClickListener) {
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
