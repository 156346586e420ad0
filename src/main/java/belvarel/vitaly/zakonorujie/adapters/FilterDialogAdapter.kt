/*
 * Lists FilterClass items for a filter dialog and narrows them as a query changes.
 * originalFilterClasses keeps the full set captured at construction, while filterClasses is the
 * visible list that filterData rebuilds in place from it. Both lists hold the same objects, so
 * searchName values set while filtering are what onBindViewHolder reads, showing matches through
 * setTextViewHTML and other items as plain names.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.listeners.OnFilterClickListener
import belvarel.vitaly.zakonorujie.services.replaceSearchHTML
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.setTextViewHTML

class FilterDialogAdapter(private val filterClasses: MutableList<FilterClass>, private val clickListener : OnFilterClickListener, private val context: Context, private val noType: Boolean, private val originalFilterClasses: MutableList<FilterClass> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Appends the initial items, so a non-empty list passed as originalFilterClasses keeps its
        // own entries as well.
        originalFilterClasses.addAll(filterClasses)
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FilterItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.filter_dialog_item, parent, false)
        return FilterItemHolder(view)
    }

    override fun getItemCount() = filterClasses.size

    override fun getItemId(position: Int): Long = filterClasses[position].ids.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filterClass = filterClasses[position]

        val textSize: Float = getTextSizeSetting(context)

        holder as FilterItemHolder
        holder.bind(filterClass, clickListener)
        holder.name.textSize = textSize
        // searchName equals name when no query has marked the item, so the plain name is shown
        // without HTML handling.
        if (filterClass.searchName == filterClass.name)
            holder.name.text = filterClass.name
        else
            setTextViewHTML(holder.name, filterClass.searchName)

        if (filterClass.isFavorite)
            holder.starPic.visibility = View.VISIBLE
        else
            holder.starPic.visibility = View.GONE

        // noType hides the second line and, in filterData, switches matching from substring to
        // prefix.
        if (noType)
            holder.smallName.visibility = View.GONE
        else {
            holder.smallName.text = filterClass.smallName
            holder.smallName.visibility = View.VISIBLE
        }
    }

    fun filterData(queryInit: String) {
        // Lowercasing both sides with Locale.ROOT makes matching case-insensitive whatever the
        // device locale.
        val query = queryInit.lowercase(Locale.ROOT)

        filterClasses.clear()

        if (query.isEmpty()) {
            originalFilterClasses.forEach { filterClass ->
                filterClass.searchName = filterClass.name
                filterClasses.add(filterClass)
            }
        } else {
            originalFilterClasses.forEach { filterClass ->
                val itemName = filterClass.name
                // Example: query "ab" and name "Cabin" match by substring but not by prefix, so
                // with noType the item is left out.
                val isLike = if (noType)
                    itemName.lowercase(Locale.ROOT).startsWith(query)
                else
                    itemName.lowercase(Locale.ROOT).contains(query)
                // Non-matching items get searchName reset so an earlier highlight does not linger.
                if (isLike) {
                    filterClass.searchName = replaceSearchHTML(query, filterClass.name)
                    filterClasses.add(filterClass)
                } else
                    filterClass.searchName = filterClass.name
            }
        }
        notifyDataSetChanged()
    }
}
