/*
 * Exercises the search screen: search() types a query and presses the search button. Results
 * arrive from background work, so each check waits until the recycler turns visible. Rows are read
 * by creating and binding holders directly through boundRow, so no layout is needed. The first
 * test checks ranking, highlighting, the intent a row sends, and that link targets are not
 * searched. The second turns on easy mode before the activity starts, then checks headings, a
 * blank query and the missing speech recogniser.
 */
package belvarel.vitaly.zakonorujie

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.SearchActivity
import belvarel.vitaly.zakonorujie.adapters.SearchItemHolder
import belvarel.vitaly.zakonorujie.services.setSharedPrefBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun search(activity: SearchActivity, text: String): RecyclerView {
        activity.findViewById<EditText>(R.id.editSearch).setText(text)
        activity.findViewById<View>(R.id.searchViewBtn).performClick()
        return activity.findViewById(R.id.searchRecycler)
    }

    /**
     * Binds a fresh holder instead of reading a laid-out child, so any row index can be read.
     */
    private fun row(recycler: RecyclerView, i: Int) = boundRow<SearchItemHolder>(recycler, i)

    @Test
    fun queryListsArticlesByMatchCountAndOpensOneWithTheQuery() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The surrounding spaces and capital letter are dropped: the extra checked below is
        // оружие.
        val recycler = search(activity, " Оружие ")
        waitUntil { recycler.visibility == View.VISIBLE }
        // Five articles match, and the first one, with the most matches at four, has one colour
        // span per match in its snippet.
        assertEquals(5, recycler.adapter!!.itemCount)
        val first = row(recycler, 0)
        assertEquals("Статья 3", first.typeText.text.toString())
        assertEquals("Совпадений: 4", first.countText.text.toString())
        val snippet = first.dataText.text as Spanned
        assertEquals(4, snippet.getSpans(0, snippet.length, ForegroundColorSpan::class.java).size)
        first.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("a0000000-0000-4000-8000-000000000003", started.getStringExtra(ArticleActivity.ARTICLE_GUID))
        assertEquals("оружие", started.getStringExtra(ArticleActivity.ARTICLE_EXTRA_SEARCH))

        search(activity, "1") // a digit of every link's href: only shown text counts
        waitUntil { recycler.visibility == View.VISIBLE }
        // Only one article has a 1 in its shown text, twice, so it is the single row.
        assertEquals(listOf("Статья 3" to "Совпадений: 2"), (0 until recycler.adapter!!.itemCount).map {
            row(recycler, it).let { r -> r.typeText.text.toString() to r.countText.text.toString() } })
    }

    @Test
    fun easyModeShowsHeadingsBlankQueryIsIgnoredAndMissingRecogniserIsReported() {
        // The preference is written before the build so the activity has easy mode from creation.
        setSharedPrefBoolean(context.getString(R.string.EASY_SEARCH_PREF), true, context)
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val recycler = search(activity, "лицензи")
        waitUntil { recycler.visibility == View.VISIBLE }
        // In easy mode a row shows the article heading instead of a snippet.
        assertEquals("Статья 4. Лицензия на приобретение", row(recycler, 0).dataText.text.toString())

        val shown = activity.adapter
        // A blank query is ignored: no progress bar, the results stay visible, and the adapter is
        // still the same instance.
        search(activity, "   ")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchProgressBar).visibility)
        assertEquals(View.VISIBLE, recycler.visibility)
        assertSame(shown, activity.adapter)

        // Makes Robolectric refuse intents that no activity handles, so the speech request fails
        // and the screen shows its toast.
        shadowOf(context).checkActivities(true)
        activity.findViewById<View>(R.id.voiceViewBtn).performClick()
        assertEquals(context.getString(R.string.speech_text), ShadowToast.getTextOfLatestToast())
    }
}
