/*
 * Opens an article screen with BACK_VIEW_MODE on and follows an in-text link. The pager, the tab
 * strip, the toolbar title and the short heading must all move to the linked article. Back must
 * then return to the page left without closing the screen.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.services.setSharedPrefBoolean
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {

    @Test
    fun inAppLinkJumpsToLinkedArticleAndBackReturns() {
        val context = RuntimeEnvironment.getApplication()
        setSharedPrefBoolean(context.getString(R.string.BACK_VIEW_MODE), true, context)
        val intent = Intent(context, ArticleActivity::class.java)
            .putExtra(ArticleActivity.ARTICLE_GUID, "a0000000-0000-4000-8000-000000000005")
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.articlePager)
        val tabs = activity.findViewById<TabLayout>(R.id.articleTab)
        fun title() = activity.supportActionBar!!.title.toString()

        // Pages count from 0 and Статья 3.1 has its own page, so the fifth article, Статья 4, sits
        // at index 4.
        assertEquals(4, pager.currentItem)
        waitUntil { tabs.tabCount == 9 && tabs.selectedTabPosition == 4 }
        // The strip's first child holds the tab views; the selected one must lie wholly inside the
        // scrolled window.
        val tab = (tabs.getChildAt(0) as ViewGroup).getChildAt(4)
        assertTrue(tab.isSelected && tab.left >= tabs.scrollX && tab.right <= tabs.scrollX + tabs.width)
        assertEquals("Глава 3", title())
        assertEquals("Статья 4. Лицензия на приобретение", activity.findViewById<TextView>(R.id.articleSmallText).text.toString())

        val page = pager.adapter!!.instantiateItem(pager, 4) as Fragment
        val text = page.view!!.findViewById<TextView>(R.id.articleTextView)
        val spanned = text.text as Spanned
        // The article text must hold exactly one link; its onClick is called directly rather than
        // through a touch.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single().onClick(text)
        assertEquals(5, pager.currentItem)
        assertEquals("Статья 5. Хранение оружия", activity.findViewById<TextView>(R.id.articleSmallText).text.toString())
        waitUntil { tabs.selectedTabPosition == 5 }

        // With the mode on, back undoes the jump instead of finishing.
        activity.onBackPressed()
        assertEquals(4, pager.currentItem)
        assertFalse(activity.isFinishing)
    }
}
