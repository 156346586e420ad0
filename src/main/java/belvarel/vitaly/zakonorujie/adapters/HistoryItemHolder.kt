/*
 * Caches the views of one history_item row for HistoryAdapter. time and dateView look up the same
 * id, and so do dataPanel and articlePanel, so each pair refers to a single view and a visibility
 * change made through either name affects both.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R

class HistoryItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val time: TextView = view.findViewById<TextView>(R.id.historyTimeText)
    val head: TextView = view.findViewById<TextView>(R.id.historyHeadText)
    val data: TextView = view.findViewById<TextView>(R.id.articleHistoryText)
    val dateView: TextView = view.findViewById<TextView>(R.id.historyTimeText)
    val headPanel: RelativeLayout = view.findViewById<RelativeLayout>(R.id.headHistoryPanel)
    val dataPanel: LinearLayout = view.findViewById<LinearLayout>(R.id.articleLayout)
    val articlePanel: LinearLayout = view.findViewById<LinearLayout>(R.id.articleLayout)

}
