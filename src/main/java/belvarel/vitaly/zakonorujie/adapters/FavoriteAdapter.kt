/*
 * Shows a mutable list of FavoriteClass entries as RecyclerView rows inflated from favorite_item
 * and bound through FavoriteItemHolder. Row taps go to clickListener, while the star and share
 * icons go to optional listeners that may be supplied later through the setters. The adapter edits
 * the list passed in, so the caller sees the removals swapFavorite makes.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.FavoriteClass
import belvarel.vitaly.zakonorujie.listeners.OnFavoriteClickListener
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.stripHTML

class FavoriteAdapter(private val favoriteClasses : MutableList<FavoriteClass>, private val clickListener : OnFavoriteClickListener, private val context: Context, private var starListener: OnFavoriteClickListener? = null, private var shareListener: OnFavoriteClickListener? = null)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable IDs come from getItemId, so every entry's ids value must be distinct within the
        // list.
        setHasStableIds(true)
    }

    fun setOnStarClickListener(value: OnFavoriteClickListener) {
        starListener = value
    }

    fun setOnShareClickListener(value: OnFavoriteClickListener) {
        shareListener = value
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FavoriteItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.favorite_item, parent, false)
        return FavoriteItemHolder(view)
    }

    override fun getItemCount() = favoriteClasses.size

    override fun getItemId(position: Int): Long = favoriteClasses[position].ids.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val favClass = favoriteClasses[position]

        // Read on each bind, so a changed text size applies as rows are rebound.
        val textSize: Float = getTextSizeSetting(context)

        holder as FavoriteItemHolder
        holder.bind(favClass, clickListener)
        holder.data.textSize = textSize
        holder.name.textSize = textSize
        holder.name.text = "Статья ${favClass.textNum}"
        holder.data.text = stripHTML(favClass.data)
        holder.smallName.text = "Добавлено ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(favClass.dateCreate)}"
        // Both branches set visibility because holders are reused, and a note icon from an earlier
        // row would otherwise remain.
        if (favClass.isNoteExist)
            holder.notePic.visibility = View.VISIBLE
        else
            holder.notePic.visibility = View.GONE

        // The lambda reads starListener at tap time, so a listener set after binding still works;
        // while it is null the tap does nothing.
        holder.starPic.setOnClickListener {
            starListener?.onClick(favClass)
        }

        holder.sharePic.setOnClickListener {
            shareListener?.onClick(favClass)
        }
    }

    fun swapFavorite(articleGuid: String) {
        // Copied first because the backing list is cleared before filtering. Every entry with a
        // matching guid is dropped, and with no match the list is unchanged but still fully
        // refreshed.
        val oldFavoriteClasses = ArrayList(favoriteClasses)
        favoriteClasses.clear()
        val newFavoriteClasses = oldFavoriteClasses.filter{ it.guid != articleGuid }
        favoriteClasses.addAll(newFavoriteClasses)
        notifyDataSetChanged()
    }
}
