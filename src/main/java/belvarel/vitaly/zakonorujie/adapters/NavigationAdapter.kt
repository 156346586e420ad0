/*
 * Builds and renders a navigation menu: getNavigationItems produces a fixed, ordered list of
 * NavigationClass entries and NavigationAdapter draws each one in a navigation_item row. An
 * entry's kind decides its look: LINE is a bare divider, HEAD is an unclickable section title in a
 * light font, and the rest are clickable text, with an icon picked by number for positive numbers.
 * Because holders are recycled, each bind sets visibility, typeface and the ad marker again
 * instead of relying on a holder's earlier state.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NavigationClass
import belvarel.vitaly.zakonorujie.enums.NavigationEnum
import belvarel.vitaly.zakonorujie.listeners.OnNavigationClickListener

class NavigationAdapter(
    private val navigationClasses: List<NavigationClass>,
    private val context: Context,
    private val clickListener: OnNavigationClickListener
) :
    RecyclerView.Adapter<NavigationHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationHolder {
        val root = LayoutInflater.from(parent.context).inflate(
            R.layout.navigation_item,
            parent, false
        )
        return NavigationHolder(root)
    }

    override fun getItemCount(): Int {
        return navigationClasses.size
    }

    override fun onBindViewHolder(holder: NavigationHolder, position: Int) {
        val nc = navigationClasses[position]
        // Dividers and headers are not passed to bind, so this call gives them no click handler.
        if (nc.navigationEnum != NavigationEnum.HEAD && nc.navigationEnum != NavigationEnum.LINE) {
            holder.bind(nc, clickListener)
        }
        holder.itemText.text = nc.name
        // Branch order matters: kind is tested before number, so a HEAD or LINE entry never
        // reaches the number checks. For example, entry -1 is neither HEAD nor LINE and is below
        // zero, so it shows text in roboto with no icon.
        when {
            nc.navigationEnum == NavigationEnum.LINE -> {
                holder.itemText.visibility = View.GONE
                holder.itemImage.visibility = View.GONE
                holder.line.visibility = View.VISIBLE
            }
            nc.navigationEnum == NavigationEnum.HEAD -> {
                holder.itemText.visibility = View.VISIBLE
                holder.itemImage.visibility = View.GONE
                holder.line.visibility = View.GONE
                holder.itemText.typeface =
                    ResourcesCompat.getFont(context, R.font.roboto_light)
            }
            nc.number < 0 -> {
                holder.itemText.visibility = View.VISIBLE
                holder.itemImage.visibility = View.GONE
                holder.line.visibility = View.GONE
                holder.itemText.typeface =
                    ResourcesCompat.getFont(context, R.font.roboto)
            }
            else -> {
                holder.itemText.visibility = View.VISIBLE
                holder.itemImage.visibility = View.VISIBLE
                holder.line.visibility = View.GONE
                holder.itemText.typeface =
                    ResourcesCompat.getFont(context, R.font.roboto)
            }
        }
        // Icons are chosen only for REGULAR entries numbered 1 to 7; for example, number 4 gets
        // the search drawable, while other numbers set no drawable here.
        if (nc.navigationEnum == NavigationEnum.REGULAR && nc.number != 0) {
            when (nc.number) {
                1 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_articles_navigation
                    )
                )
                2 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_favorite_navigation
                    )
                )
                3 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_history_navigation
                    )
                )
                4 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_search_navigation
                    )
                )
                5 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_docs_navigation
                    )
                )
                6 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_note_navigation
                    )
                )
                7 -> holder.itemImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.svg_changes_navigation
                    )
                )
            }
        }
        // Only entry -4 shows the extra adsItem view. Every other entry hides it, which also
        // clears it on a holder recycled from entry -4.
        if (nc.number == -4) {
            holder.adsItem.visibility = View.VISIBLE
        } else {
            holder.adsItem.visibility = View.GONE
        }
    }


}

/**
 * Returns a new mutable list in display order: a header, entries 1 to 3, a divider, a second
 * header, entries 4 to 7, a divider, then entries -1 to -4. The same divider object is added
 * twice, which works because the adapter only reads entries. Entries built with two arguments take
 * NavigationClass's default kind, and entries 1 to 7 get icons only if that kind is REGULAR.
 */
fun getNavigationItems(): MutableList<NavigationClass> {

    val result = mutableListOf<NavigationClass>()
    val nc: NavigationClass = NavigationClass(0, "", NavigationEnum.LINE)

    result += NavigationClass(0, "Основное", NavigationEnum.HEAD);
    result += NavigationClass(1, "ОГЛАВЛЕНИЕ");
    result += NavigationClass(2, "ИЗБРАННОЕ");
    result += NavigationClass(3, "ИСТОРИЯ");
    result += nc;

    result += NavigationClass(0, "Дополнительно", NavigationEnum.HEAD);
    result += NavigationClass(4, "ПОИСК");
    result += NavigationClass(5, "ПОЛЕЗНЫЕ ДОКУМЕНТЫ");
    result += NavigationClass(6, "МОИ ЗАМЕТКИ");
    result += NavigationClass(7, "ПОСЛЕДНИЕ ИЗМЕНЕНИЯ");
    result += nc;

    result += NavigationClass(-1, "Настройки");
    result += NavigationClass(-2, "Оценить приложение");
    result += NavigationClass(-3, "Все приложения автора");
    result += NavigationClass(-4, "Версия без рекламы");

    return result
}
