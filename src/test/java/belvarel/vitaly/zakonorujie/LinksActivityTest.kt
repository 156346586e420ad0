/*
 * Drives the links screen in both of its modes through Robolectric: a list of changes and a list
 * of documents. openFromList starts LinksActivity with the mode extra and idles the main looper so
 * the list fills. It then checks the title and rows, clicks one row, builds a DocumentActivity
 * from the intent that click recorded, and idles again before returning it. The test then checks
 * each document's text and subtitle, and runs the document's article link to confirm it starts
 * ArticleActivity with the right guid.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.DocumentActivity
import belvarel.vitaly.zakonorujie.activities.LinksActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Checks the list's title and rows, taps one and starts the DocumentActivity it asks for. */
    private fun openFromList(documents: Boolean, title: String, names: List<String>, row: Int): DocumentActivity {
        // The boolean extra picks the list: false gives the changes, true the documents, as the
        // two calls below expect.
        val intent = Intent(app, LinksActivity::class.java).putExtra(LinksActivity.IS_DOCUMENT_SEND, documents)
        val links = Robolectric.buildActivity(LinksActivity::class.java, intent).setup().get()
        // Idling a simulated second lets posted work fill and lay out the recycler; without it
        // childCount can still be zero and the row check fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val recycler = links.findViewById<RecyclerView>(R.id.linksRecycler)
        assertEquals(title, links.supportActionBar!!.title)
        // Only attached children are compared, so every expected name must fit on screen, and each
        // row is read as a plain TextView.
        assertEquals(names, (0 until recycler.childCount).map { (recycler.getChildAt(it) as TextView).text.toString() })
        recycler.getChildAt(row).performClick()
        // Robolectric records the started intent instead of launching it, so the test builds that
        // intent into a DocumentActivity itself.
        val started = shadowOf(links).nextStartedActivity
        val document = Robolectric.buildActivity(DocumentActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return document
    }

    @Test
    fun changesAndDocumentsOpenTheirTextWhoseArticleLinkOpensTheArticle() {
        // Row 1 is the second, older change, so the subtitle checked below must carry its name.
        val change = openFromList(false, "Последние изменения", listOf("Изменения от 10.06.2024", "Изменения от 15.01.2023"), 1)
        val changeText = change.findViewById<TextView>(R.id.documentTextView).text.toString()
        assertTrue(changeText, changeText.startsWith("Изменена статья 4.\n\nСрок действия лицензии стал пять лет."))
        assertEquals("Изменения от 15.01.2023", change.supportActionBar!!.subtitle)

        val document = openFromList(true, "Полезные документы", listOf("Образец заявления на лицензию", "Памятка владельцу оружия"), 1)
        val view = document.findViewById<TextView>(R.id.documentTextView)
        val text = view.text.toString()
        assertTrue(text, text.startsWith("Перед покупкой получите лицензию."))
        // What a tap on the link runs (Robolectric's text layout can't map a touch to an offset)
        val spanned = view.text as Spanned
        // single() also asserts that the document text holds exactly one clickable span.
        val link = spanned.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("статья 5", text.substring(spanned.getSpanStart(link), spanned.getSpanEnd(link)))
        link.onClick(view)
        val article = shadowOf(document).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, article.component!!.className)
        // NoteTest uses the same guid for the article headed Статья 5.
        assertEquals("a0000000-0000-4000-8000-000000000006", article.getStringExtra(ArticleActivity.ARTICLE_GUID))
    }
}
