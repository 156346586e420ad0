/*
 * Caches a header row's TextView so an adapter can set its text without repeated lookups.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R

class HeaderAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val headerText : TextView  = view.findViewById(R.id.headerProductTextView)
}
