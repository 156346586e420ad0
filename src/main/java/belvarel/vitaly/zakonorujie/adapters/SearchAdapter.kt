/*
 * Lists search results, one row per SearchClass, each showing its article number, its match count,
 * and either its head or its text with the query marked. The query and the easy-search preference
 * are read once, in init, and have no setters, so a new query or a changed preference needs a new
 * adapter. Clicks are wired through SearchItemHolder.bind.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.SearchClass
import belvarel.vitaly.zakonorujie.listeners.OnSearchClickListener
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.setSearchText
import belvarel.vitaly.zakonorujie.services.stripHTML

class SearchAdapter(private val searchClasses:List<SearchClass>, queryText: String,
                    private val context: Context, private val clickListener: OnSearchClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var searchText = ""

    private var easySearch = false;

    init {
        this.searchText = queryText

        val name = context.getString(R.string.EASY_SEARCH_PREF)
        // When easy search is on, rows show only the head field instead of the stripped and marked
        // text.
        this.easySearch = getSharedPrefBoolean(name, this.context);
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SearchItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false))
    }


    override fun getItemCount(): Int {
        return this.searchClasses.size;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val searchClass = this.searchClasses[position];

        (holder as SearchItemHolder).bind(searchClass, this.searchText, this.clickListener)

        val textSize = getTextSizeSetting(this.context)

        holder.typeText.textSize = textSize;
        holder.dataText.textSize = textSize;
        holder.countText.textSize = textSize;

        holder.typeText.text = StringBuilder().append("Статья ").append(searchClass.textNum).toString()
        holder.countText.text = StringBuilder().append("Совпадений: ").append(searchClass.repeatCount).toString()
        if (this.easySearch) {
            holder.dataText.text = searchClass.head
        } else {
            // The data has its HTML removed before setSearchText marks the query in it.
            setSearchText(holder.dataText, stripHTML(searchClass.data), this.searchText);
        }

    }

}
