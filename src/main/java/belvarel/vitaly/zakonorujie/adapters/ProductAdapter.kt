/*
 * Supplies a RecyclerView with the fixed product rows of one tab, picked once in the constructor
 * from tabIndex. getItemViewType reads each row's isHead flag, onCreateViewHolder inflates the
 * heading or the app layout for that type, and onBindViewHolder fills the matching holder. App
 * rows are handed the listener through bind so that a tap reaches it. The list never changes after
 * construction, so getItemCount stays fixed.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ProductClass
import belvarel.vitaly.zakonorujie.listeners.OnProductClickListener

/**
 * The author's apps of one ProductActivity tab: a heading row, then app rows that report a tap.
 * The "Законы" tab (index 1) lists this app and its version without ads; the rows of the "Тесты" (0) and "ПДД" (2) tabs are sample entries.
 */
class ProductAdapter(private val listener: OnProductClickListener,
                     context: Context,
                     tabIndex: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes; getItemViewType returns them and onCreateViewHolder branches on them.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Any tabIndex other than 0 or 1, negatives included, gets the ПДД rows; each list begins with
     * its heading row.
     */
    private val productClasses: List<ProductClass> = when (tabIndex) {
        0 -> listOf(
            ProductClass(0, "Тесты", "", "", true),
            ProductClass(1, "Тест по оружию", "Вопросы с ответами", "com.example.testorujie", false)
        )
        // Only this tab reads context, for the app name shown on both of its app rows.
        1 -> listOf(
            ProductClass(0, "Законы", "", "", true),
            ProductClass(1, context.getString(R.string.app_name), "Версия с рекламой", "belvarel.vitaly.zakonorujie", false),
            ProductClass(2, context.getString(R.string.app_name), "Версия без рекламы", "com.example.zakonorujienoads", false)
        )
        else -> listOf(
            ProductClass(0, "ПДД", "", "", true),
            ProductClass(1, "Правила дорожного движения", "Текст правил", "com.example.pdd", false)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER)
            HeaderAppViewHolder(inflater.inflate(R.layout.item_product_header, parent, false))
        else
            ItemAppViewHolder(inflater.inflate(R.layout.item_product, parent, false))
    }

    override fun getItemViewType(position: Int): Int =
        if (productClasses[position].isHead) TYPE_HEADER else TYPE_ITEM

    override fun getItemCount(): Int = productClasses.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = productClasses[position]
        if (holder is HeaderAppViewHolder) {
            holder.headerText.text = product.name
        } else {
            // The cast holds because onCreateViewHolder builds only the two holder types.
            holder as ItemAppViewHolder
            holder.bind(product, listener)
            holder.nameApp.text = product.name
            holder.smallNameApp.text = product.smallName
            // Every app row shows the same image whatever the product.
            holder.appImage.setImageResource(R.drawable.svg_law)
        }
    }
}
