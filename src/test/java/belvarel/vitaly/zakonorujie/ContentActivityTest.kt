/*
 * Drives the contents screen and ContentAdapter.filterData over the app's data, which lays out as
 * fourteen rows. The first two tests type into the search panel and tap rows, reading the titles
 * the list lays out. The third passes its own list to the adapter and reads it back after each
 * filterData call. A chapter filter chosen by a tap is expected to survive into a new launch.
 */
package belvarel.vitaly.zakonorujie

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ContentActivity
import belvarel.vitaly.zakonorujie.adapters.ContentAdapter
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.enums.ContentEnum
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.listeners.OnContentClickListener
import belvarel.vitaly.zakonorujie.services.getContents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {

    private fun start() = Robolectric.buildActivity(ContentActivity::class.java).setup().get()

    // Lays the list out tall enough for every row and returns the rows' title views
    private fun rows(activity: ContentActivity): List<TextView> {
        // Idling first lets posted list updates land before measuring.
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.contentRecycler)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { i ->
            list.getChildAt(i).let { it.findViewById(R.id.headerContentText) ?: it.findViewById<TextView>(R.id.articleContentText) }
        }
    }

    @Test
    fun searchNarrowsWithHighlightAndChapterTapFilterIsKeptAcrossLaunches() {
        val activity = start()
        assertEquals(14, rows(activity).size)
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_search_content)
        // The query is in upper case and still matches, so matching ignores case; Глава 3 appears
        // as the heading of Статья 5.
        activity.findViewById<EditText>(R.id.searchText).setText("ХРАНЕН")
        val found = rows(activity)
        assertEquals(listOf("Глава 3. Приобретение, хранение и перевозка", "Статья 5. Хранение оружия"), found.map { it.text.toString() })
        val spanned = found[1].text as Spanned
        val span = spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java).single()
        // The highlight covers the text in its displayed case, not the query's.
        assertEquals("Хранен", spanned.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span)))

        activity.findViewById<View>(R.id.clearButton).performClick()
        rows(activity).first { it.text.toString() == "Глава 2. Виды оружия" }.let { (it.parent as View).performClick() }
        val expected = listOf("Статья 3. Виды оружия", "Статья 3.1. Гражданское оружие")
        assertEquals(expected, rows(activity).map { it.text.toString() })

        val again = start()
        assertEquals(expected, rows(again).map { it.text.toString() })
        // A new launch restores the chapter filter and shows its panel with the chapter name.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.contentFilterPanel).visibility)
        assertEquals("Глава 2. Виды оружия", again.findViewById<TextView>(R.id.contentFilterText).text.toString())
    }

    @Test
    fun blankSearchIsIgnoredAndClearOnBlankClosesThePanel() {
        val activity = start()
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_search_content)
        activity.findViewById<EditText>(R.id.searchText).setText("   ")
        val all = rows(activity)
        assertEquals(14, all.size)
        assertTrue(all.none { it.text is Spanned })
        activity.findViewById<View>(R.id.clearButton).performClick()
        // Clearing a blank query closes the search panel rather than just emptying it.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentRecycler).visibility)
    }

    @Test
    fun filterDataKeepsHeadersForPartsAndAddsEachHeaderOnceBeforeItsMatches() {
        val context = RuntimeEnvironment.getApplication()
        // The test relies on filterData rewriting shown itself, the list the adapter was given.
        val shown = getContents(context).toMutableList()
        val adapter = ContentAdapter(object : OnContentClickListener {
            override fun onClick(contentClass: ContentClass) {}
        }, context, shown)
        // A chapter is marked with # and every name is cut before its first ". ", so "Статья 3.1.
        // Гражданское оружие" becomes "Статья 3.1".
        fun names() = shown.map { (if (it.type == ContentEnum.CHAPTER) "#" else "") + it.name.substringBefore(". ") }

        // Part 2 keeps chapters 2 and 3 with their articles.
        adapter.filterData("", ContentFilterEnum.PART, 2)
        assertEquals(listOf("#Глава 2", "Статья 3", "Статья 3.1", "#Глава 3", "Статья 4", "Статья 5", "Статья 6"), names())
        // Global part 2 keeps chapters 4 and 5.
        adapter.filterData("", ContentFilterEnum.GLOBAL_PART, 2)
        assertEquals(listOf("#Глава 4", "Статья 7", "#Глава 5", "Статья 8"), names())
        // "Статья 3" also matches the start of "Статья 3.1", and Глава 2 is added once before both
        // though its own name lacks the query.
        adapter.filterData("СТАТЬЯ 3")
        assertEquals(listOf("#Глава 2", "Статья 3", "Статья 3.1"), names())
        // The highlight is stored in searchName as a font tag around the matched text in its
        // original case.
        assertEquals("<font color='#FFB300'>Статья 3</font>.1. Гражданское оружие", shown[2].searchName)
        adapter.filterData("")
        assertEquals(14, shown.size)
        assertTrue(shown.all { it.searchName == it.name })
    }
}
