/*
 * Fills the article tab strip as a background task run through Anko's async context. A tab is
 * created for each article, labelled with a fixed prefix plus its textNum, and collected in a
 * list. The tabs are then added on the UI thread, and the loading text is hidden. Adding the
 * selection listener, selecting the tab that matches the pager's page and showing the strip are
 * posted to the TabLayout, so they run on a later pass of the main loop after the tabs are in
 * place.
 */
package belvarel.vitaly.zakonorujie.activities

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import belvarel.vitaly.zakonorujie.R

internal class ArticleTabsLoader(
    private val activity: ArticleActivity
): (AnkoAsyncContext<ArticleActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<ArticleActivity>) {
        val tabs: MutableList<TabLayout.Tab> = ArrayList()

        activity.articleClasses.forEach {
            tabs.add(
                activity.findViewById<TabLayout>(R.id.articleTab).newTab().setText(
                    "\u0421\u0442\u0430\u0442\u044c\u044f " + it.textNum
                )
            )
        }

        // Anko runs this block on the main thread only while its weak reference to the activity is
        // still set; otherwise the tabs are never added.
        context.uiThread {
            tabs.forEach { tab ->
                activity.findViewById<TabLayout>(R.id.articleTab).addTab(
                    tab
                )
            }

            activity.findViewById<TextView>(R.id.loadingArticleText).visibility = View.GONE

            // Because the listener is attached before select() is called, the initial selection is
            // also delivered through it.
            activity.findViewById<TabLayout>(R.id.articleTab).post(
                Runnable {
                    activity.findViewById<TabLayout>(R.id.articleTab)
                        .addOnTabSelectedListener(
                            activity.onTabSelectedListener(
                                activity.findViewById<ViewPager>(R.id.articlePager)
                            )
                        )
                    // getTabAt returns null when no tab exists at the pager index, for example
                    // with an empty article list, and selection is then skipped.
                    activity.findViewById<TabLayout>(R.id.articleTab).getTabAt(
                        activity.findViewById<ViewPager>(R.id.articlePager).currentItem
                    )?.select()
                    activity.findViewById<TabLayout>(R.id.articleTab).visibility = View.VISIBLE
                }
            )
        }
    }

}
