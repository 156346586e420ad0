/*
 * Checks that choices made in SettingsActivity reach the rest of the app. pick() opens a setting's
 * panel and clicks a row of the list dialog it shows. The tests then read the result through
 * service functions or shared preferences, not only from the screen. They cover font size, plain
 * links in article text, trimming stored history when its limit is lowered, and the full-screen
 * flag applied by each of ten activities on creation.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import belvarel.vitaly.zakonorujie.activities.AboutActivity
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.ContentActivity
import belvarel.vitaly.zakonorujie.activities.DocumentActivity
import belvarel.vitaly.zakonorujie.activities.FavoriteActivity
import belvarel.vitaly.zakonorujie.activities.HistoryActivity
import belvarel.vitaly.zakonorujie.activities.LinksActivity
import belvarel.vitaly.zakonorujie.activities.NoteActivity
import belvarel.vitaly.zakonorujie.activities.ProductActivity
import belvarel.vitaly.zakonorujie.activities.SearchActivity
import belvarel.vitaly.zakonorujie.activities.SettingsActivity
import belvarel.vitaly.zakonorujie.classes.DocumentTypeEnum
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.services.getArticleData
import belvarel.vitaly.zakonorujie.services.getSharedPrefString
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.services.setSharedPrefString
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Expects the panel tap to show a list AlertDialog; item serves as both the row position and
     * its id.
     */
    private fun pick(activity: SettingsActivity, panel: Int, item: Int) {
        activity.findViewById<View>(panel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    @Test
    fun fontSizeAndLinksAreStoredAndRead() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Row 2 of the font list is Большой, which getTextSizeSetting reads back as 21.
        pick(activity, R.id.fontPanelSettings, 2)
        assertEquals("Большой", activity.findViewById<TextView>(R.id.fontSettingsText).text.toString())
        assertEquals(21f, getTextSizeSetting(context))

        val guid = "a0000000-0000-4000-8000-000000000001"
        // Article 1 starts out holding an anchor to another article.
        assertTrue(getArticleData(context, guid).contains("<a href=\"x;1;"))
        // Easy links strip anchors from article text but keep the sentence around them, as the
        // next two checks show.
        activity.findViewById<View>(R.id.easyLinkSwitch).performClick()
        val text = getArticleData(context, guid)
        assertFalse(text, text.contains("<a"))
        assertTrue(text, text.contains("<p>Какое оружие к какому виду относится, сказано в статье 3.</p>"))
    }

    @Test
    fun loweringHistorySizeDropsTheOldest() {
        // Uses the app's own date format so the JSON matches what the app stores and reads.
        val gson = GsonBuilder().setDateFormat(context.getString(R.string.standart_date_format)).create()
        val key = context.getString(R.string.SAVE_HISTORY_MODERN)
        // Builds 105 entries, g104 newest first down to g0, each a minute apart; the limit of 300
        // stored next is above that count.
        val history = (104 downTo 0).map { i -> HistoryClass().apply { guid = "g$i"; dateView = Date(1_700_000_000_000L + i * 60_000L) } }
        setSharedPrefString(key, gson.toJson(history), context)
        setSharedPrefInt(context.getString(R.string.HISTORY_SIZE_PREF), 300, context)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // Row 0 of the list is the 100 limit, shown as 100 статей.
        pick(activity, R.id.historySettingsPanel, 0)
        assertEquals("100 статей", activity.findViewById<TextView>(R.id.historySettingsText).text.toString())
        val kept: List<HistoryClass> = gson.fromJson(getSharedPrefString(key, context), object : TypeToken<List<HistoryClass>>() {}.type)
        // Lowering the limit to 100 drops the five oldest, g0 to g4, and keeps g5 to g104; the
        // comparison uses sets so stored order does not matter.
        assertEquals((5..104).map { "g$it" }.toSet(), kept.map { it.guid }.toSet())
    }

    @Test
    fun fullScreenSwitchOpensEveryScreenWithoutStatusBar() {
        // The switch is set from one activity, and each screen built afterwards must read it on
        // creation.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<View>(R.id.fullScreenSwitch).performClick()
        // ArticleActivity gets an article guid and DocumentActivity a content guid and type; the
        // other screens open with an empty intent.
        val article = Intent().putExtra(ArticleActivity.ARTICLE_GUID, "a0000000-0000-4000-8000-000000000001")
        val document = Intent().putExtra(DocumentActivity.CONTENT_GUID, "x").putExtra(DocumentActivity.DOCUMENT_TYPE, DocumentTypeEnum.DOCUMENT)
        listOf(ContentActivity::class.java to Intent(), ArticleActivity::class.java to article, FavoriteActivity::class.java to Intent(),
                HistoryActivity::class.java to Intent(), LinksActivity::class.java to Intent(), NoteActivity::class.java to Intent(),
                SearchActivity::class.java to Intent(), AboutActivity::class.java to Intent(), ProductActivity::class.java to Intent(),
                DocumentActivity::class.java to document).forEach { (type, intent) ->
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(type as Class<AppCompatActivity>, intent.setClass(context, type)).setup().get()
            // FLAG_FULLSCREEN on the window hides the status bar, and the class name labels any
            // failure.
            assertTrue(type.simpleName, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        }
    }
}
