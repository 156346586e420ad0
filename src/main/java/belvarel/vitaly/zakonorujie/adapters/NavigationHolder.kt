/*
 * Holds one navigation row's views and makes a tap anywhere on the row report its bound
 * NavigationClass to the listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NavigationClass
import belvarel.vitaly.zakonorujie.listeners.OnNavigationClickListener

class NavigationHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is looked up once, when the holder is created; a missing id or a view of another
     * type makes the cast throw here.
     */
    val itemText = view.findViewById(R.id.navigationItemText) as TextView
    val line = view.findViewById(R.id.lineItem) as TextView
    val itemImage = view.findViewById(R.id.navigationItemImage) as ImageView
    val adsItem = view.findViewById(R.id.adsItemText) as TextView

    fun bind(item: NavigationClass, listener: OnNavigationClickListener) = with(itemView) {

        itemView.setOnClickListener {
            listener.onClick(item)
        }
    }

}
