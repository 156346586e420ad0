/*
 * Shows a history list in a RecyclerView where each entry is either a date header or a visited
 * article row, chosen per item by isHead. Both kinds use the same HistoryItemHolder layout and
 * switch between its header and article panels on every bind, so a recycled holder never keeps the
 * other kind's look. Text size is read from getTextSizeSetting on each bind. Taps on article rows
 * go to a listener that may be supplied after construction.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.listeners.OnHistoryClickListener
import belvarel.vitaly.zakonorujie.services.getArticleName
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting

class HistoryAdapter(
    private val historyClasses: List<HistoryClass>,
    private val context: Context,
    private var clickListener: OnHistoryClickListener? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The click lambda reads clickListener only when the row is tapped, so a listener set here
     * also applies to rows bound earlier.
     */
    fun setOnStarClickListener(value: OnHistoryClickListener){
        this.clickListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemHolder {
        val root = LayoutInflater.from(parent.context).inflate(
            R.layout.history_item,
            parent, false
        )
        return HistoryItemHolder(root)
    }

    override fun getItemCount(): Int {
        return historyClasses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val historyClass = historyClasses[position]
        val textSizeSetting = getTextSizeSetting(context)
        if(historyClass.isHead){
            (holder as HistoryItemHolder).apply {
                head.textSize = textSizeSetting
                dataPanel.visibility = View.GONE
                headPanel.visibility = View.VISIBLE
                head.text = DateFormat.getDateInstance(DateFormat.FULL).format(historyClass.dateView)
                dateView.visibility = View.GONE
            }

        }else{
            (holder as HistoryItemHolder).apply {
                data.textSize = textSizeSetting
                headPanel.visibility = View.GONE
                dataPanel.visibility = View.VISIBLE
                data.text = getArticleName(context, historyClass.guid)
                dateView.text = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                    .format(historyClass.dateView)
                dateView.visibility = View.VISIBLE
                // Header rows get no click handler here; their article panel is GONE, so it
                // receives no taps.
                articlePanel.setOnClickListener {
                    clickListener?.onClick(historyClass)
                }
            }
        }
    }

}
