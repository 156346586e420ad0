/*
 * Caches the text and icon views of a favorite row, looked up once per inflated view;
 * FavoriteAdapter fills their content and attaches the star and share handlers itself.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.FavoriteClass
import belvarel.vitaly.zakonorujie.listeners.OnFavoriteClickListener

class FavoriteItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.favoriteNameText)
    val data : TextView = view.findViewById(R.id.dateFavoriteText)
    val smallName : TextView = view.findViewById(R.id.dateSmallText)
    val starPic : ImageView = view.findViewById(R.id.favoritePic)
    val sharePic : ImageView = view.findViewById(R.id.shareFavoritePic)
    val notePic : ImageView = view.findViewById(R.id.noteFavoriteImage)

    /**
     * Runs on every bind and replaces the row's click handler, so a recycled row passes the item
     * it currently shows.
     */
    fun bind(item: FavoriteClass, listener: OnFavoriteClickListener) {
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
