package belvarel.vitaly.zakonorujie

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonorujie.activities.SettingsActivity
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

    private fun pick(activity: SettingsActivity, panel: Int, item: Int) {
        activity.findViewById<View>(panel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    @Test
    fun fontSizeAndLinksAreStoredAndRead() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        pick(activity, R.id.fontPanelSettings, 2)
        assertEquals("Большой", activity.findViewById<TextView>(R.id.fontSettingsText).text.toString())
        assertEquals(21f, getTextSizeSetting(context))

        val guid = "a0000000-0000-4000-8000-000000000001"
        assertTrue(getArticleData(context, guid).contains("<a href=\"x;1;"))
        activity.findViewById<View>(R.id.easyLinkSwitch).performClick()
        val text = getArticleData(context, guid)
        assertFalse(text, text.contains("<a"))
        assertTrue(text, text.contains("<p>Какое оружие к какому виду относится, сказано в статье 3.</p>"))
    }

    @Test
    fun loweringHistorySizeDropsTheOldest() {
        val gson = GsonBuilder().setDateFormat(context.getString(R.string.standart_date_format)).create()
        val key = context.getString(R.string.SAVE_HISTORY_MODERN)
        val history = (104 downTo 0).map { i -> HistoryClass().apply { guid = "g$i"; dateView = Date(1_700_000_000_000L + i * 60_000L) } }
        setSharedPrefString(key, gson.toJson(history), context)
        setSharedPrefInt(context.getString(R.string.HISTORY_SIZE_PREF), 300, context)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        pick(activity, R.id.historySettingsPanel, 0)
        assertEquals("100 статей", activity.findViewById<TextView>(R.id.historySettingsText).text.toString())
        val kept: List<HistoryClass> = gson.fromJson(getSharedPrefString(key, context), object : TypeToken<List<HistoryClass>>() {}.type)
        assertEquals((5..104).map { "g$it" }.toSet(), kept.map { it.guid }.toSet())
    }
}
