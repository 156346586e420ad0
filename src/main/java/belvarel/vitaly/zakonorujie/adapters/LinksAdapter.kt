/*
 * Lists LinkClass entries in a RecyclerView using link_item rows, showing each name at the user's
 * text size and forwarding taps to one fixed listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.LinkClass
import belvarel.vitaly.zakonorujie.listeners.OnLinkClickListener
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting

class LinksAdapter(
    private val linkClasses: List<LinkClass>,
    private val clickListener: OnLinkClickListener,
    private val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkItemHolder {
        val root = LayoutInflater.from(parent.context).inflate(
            R.layout.link_item,
            parent, false
        )
        return LinkItemHolder(root)
    }

    override fun getItemCount(): Int {
        return linkClasses.size
    }


    /**
     * The cast holds because onCreateViewHolder always returns a LinkItemHolder; the text size is
     * read on every bind, so a changed setting shows on newly bound rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val lc = linkClasses[position]
        val textSizeSetting = getTextSizeSetting(context)
        (holder as LinkItemHolder).apply {
            bind(lc, clickListener)
            name.textSize = textSizeSetting
            name.text = lc.name
        }
    }
}
