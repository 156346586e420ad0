/*
 * Tests the viewing history, kept as a JSON list under SAVE_HISTORY_MODERN with dates written in
 * standart_date_format. The first test seeds two older entries and records a new view by pausing
 * an article screen. It expects the history screen to group entries under full date headings,
 * newest day and newest time first, and then to drop the whole key when cleared. The second
 * converts a list in the old form once, removing the old key, and drops an old value that is not
 * JSON without touching the converted list.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.HistoryActivity
import belvarel.vitaly.zakonorujie.adapters.HistoryItemHolder
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.javasupport.JavaHistoryClass
import belvarel.vitaly.zakonorujie.services.checkOldHistory
import belvarel.vitaly.zakonorujie.services.getSharedPrefString
import belvarel.vitaly.zakonorujie.services.setSharedPrefString
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Parses the seeded and expected times with the same pattern the history uses.
     */
    private val format = SimpleDateFormat(context.getString(R.string.standart_date_format))
    private val modern = context.getString(R.string.SAVE_HISTORY_MODERN)
    /**
     * Gives a valid GUID only for n from 0 to 9, as the digit replaces the last of twelve.
     */
    private fun guid(n: Int) = "a0000000-0000-4000-8000-00000000000$n"

    private fun row(recycler: RecyclerView, i: Int) = boundRow<HistoryItemHolder>(recycler, i)

    @Test
    fun viewedArticlesAreListedNewestFirstByDayOpenedAndCleared() {
        setSharedPrefString(modern, """[{"guid":"${guid(7)}","dateView":"01.01.2020 09:00:00"},""" +
                """{"guid":"${guid(2)}","dateView":"01.01.2020 10:00:00"}]""", context)
        // The view is expected in storage after the screen is paused.
        Robolectric.buildActivity(ArticleActivity::class.java,
                Intent(context, ArticleActivity::class.java).putExtra(ArticleActivity.ARTICLE_GUID, guid(1))).setup().pause()
        waitUntil { getSharedPrefString(modern, context)!!.contains(guid(1)) }

        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.historyRecycler)
        val rows = (0 until recycler.adapter!!.itemCount).map { row(recycler, it) }
        // Headings are expected in the full date style of the default locale.
        val day = { d: Date -> DateFormat.getDateInstance(DateFormat.FULL).format(d) }
        // Today's heading and Статья 1 come first; within the older day Статья 2, seen an hour
        // after Статья 6, is listed before it.
        assertEquals(listOf(day(Date()), "Статья 1. Основные понятия", day(format.parse("01.01.2020 00:00:00")),
                "Статья 2. Сфера действия закона", "Статья 6. Перевозка оружия"),
                rows.map { (if (it.headPanel.visibility == View.VISIBLE) it.head else it.data).text.toString() })
        // rows[1] is the first entry under today's heading.
        rows[1].articlePanel.performClick()
        assertEquals(guid(1), shadowOf(activity).nextStartedActivity.getStringExtra(ArticleActivity.ARTICLE_GUID))

        shadowOf(activity).clickMenuItem(R.id.action_delete_history)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nothingHistory).visibility)
        // Clearing removes the key rather than storing an empty list.
        assertNull(getSharedPrefString(modern, context))
    }

    @Test
    fun checkOldHistoryConvertsOldFormatOnceAndClearsIt() {
        val old = context.getString(R.string.SAVE_HISTORY)
        val viewed = format.parse("02.03.2021 04:05:06")
        // The old form is written by a default Gson with no date pattern, so checkOldHistory must
        // read dates in that form.
        setSharedPrefString(old, Gson().toJson(listOf(JavaHistoryClass().apply { guid = guid(4); dateView = viewed })), context)
        checkOldHistory(context)
        assertNull(getSharedPrefString(old, context))
        val gson = GsonBuilder().setDateFormat(context.getString(R.string.standart_date_format)).create()
        val converted: List<HistoryClass> = gson.fromJson(getSharedPrefString(modern, context), object : TypeToken<List<HistoryClass>>() {}.type)
        // viewed is parsed from text with whole seconds, so both text forms can keep it exactly.
        assertEquals(listOf(guid(4) to viewed), converted.map { it.guid to it.dateView })
        // Stored in the modern form, as the history screen writes it
        assertEquals(gson.toJson(converted), getSharedPrefString(modern, context))
        // A broken old value is dropped and leaves the converted history alone
        val saved = getSharedPrefString(modern, context)
        setSharedPrefString(old, "not json", context)
        checkOldHistory(context)
        assertNull(getSharedPrefString(old, context))
        assertEquals(saved, getSharedPrefString(modern, context))
    }
}
