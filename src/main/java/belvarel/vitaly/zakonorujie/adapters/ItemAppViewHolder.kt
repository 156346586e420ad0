/*
 * Holds the name, subtitle and image views of one product row. bind only makes the whole row pass
 * its ProductClass to the listener when tapped; filling the views is left to the caller.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ProductClass
import belvarel.vitaly.zakonorujie.listeners.OnProductClickListener

class ItemAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameApp: TextView = view.findViewById(R.id.productText)
    val smallNameApp: TextView = view.findViewById(R.id.smallProductText)
    val appImage: ImageView = view.findViewById(R.id.viewProductPic)


    fun bind(item: ProductClass, listener: OnProductClickListener) = with(itemView) {
        setOnClickListener { listener.onClick(item) }
    }
}
