/*
 * Follows a favorite from the article menu to the favorites screen. Adding toggles the menu title
 * and shows a toast. The list then opens, removes and clears entries, and an empty list shows its
 * placeholder instead of the RecyclerView.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.FavoriteActivity
import belvarel.vitaly.zakonorujie.adapters.FavoriteItemHolder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoriteActivityTest {

    private fun row(recycler: RecyclerView, i: Int) = boundRow<FavoriteItemHolder>(recycler, i)

    @Test
    fun favoritesAddedInArticleAreListedOpenedRemovedAndCleared() {
        val context = RuntimeEnvironment.getApplication()
        val guid3 = "a0000000-0000-4000-8000-000000000003"
        val article = Robolectric.buildActivity(ArticleActivity::class.java,
                Intent(context, ArticleActivity::class.java).putExtra(ArticleActivity.ARTICLE_GUID, guid3)).setup().get()
        // The menu title follows the current page: it reads Добавить for an article not yet kept
        // and Убрать for one that is.
        val menu = article.findViewById<Toolbar>(R.id.articleToolbar).menu
        val item = menu.findItem(R.id.action_favorite_article)
        assertEquals("Добавить в избранное", item.title)
        menu.performIdentifierAction(R.id.action_favorite_article, 0)
        assertEquals("Статья добавлена в избранное", ShadowToast.getTextOfLatestToast())
        assertEquals("Убрать из избранного", item.title)
        // Moving to page 0 refreshes the title for the article shown there, which is then added
        // too.
        article.findViewById<androidx.viewpager.widget.ViewPager>(R.id.articlePager).currentItem = 0
        assertEquals("Добавить в избранное", item.title)
        menu.performIdentifierAction(R.id.action_favorite_article, 0)

        val activity = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.favoriteRecycler)
        // They were added as Статья 3 then Статья 1, yet are listed 1 then 3, so the list is not
        // in adding order.
        assertEquals(listOf("Статья 1", "Статья 3"), (0..1).map { row(recycler, it).name.text.toString() })
        // first is row 1, Статья 3; a tap opens its article by GUID.
        val first = row(recycler, 1)
        assertTrue(first.smallName.text.startsWith("Добавлено "))
        first.itemView.performClick()
        assertEquals(guid3, shadowOf(activity).nextStartedActivity.getStringExtra(ArticleActivity.ARTICLE_GUID))

        // The star removes the entry at once, and the list shrinks to Статья 1.
        first.starPic.performClick()
        assertEquals("Статья удалена из избранного", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Статья 1"), (0 until recycler.adapter!!.itemCount).map { row(recycler, it).name.text.toString() })
        shadowOf(activity).clickMenuItem(R.id.action_delete_favorite)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the confirmed clear finish before the screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Избранное очищено", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nothingFavorite).visibility)
        assertEquals(View.GONE, recycler.visibility)
        // Asking to clear an empty list is answered with a toast.
        shadowOf(activity).clickMenuItem(R.id.action_delete_favorite)
        assertEquals("Список пуст", ShadowToast.getTextOfLatestToast())
    }
}
