package belvarel.vitaly.zakonorujie.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder без полей и обработчиков.
 */
class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
