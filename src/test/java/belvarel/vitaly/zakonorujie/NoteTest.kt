/*
 * Covers adding, editing and deleting a note from an article's drawer, and listing, filtering and
 * opening notes in NoteActivity. Each test presses a button that shows the note dialog, and
 * typeInNoteDialogAndSave fills the dialog's field and presses its neutral button between two idle
 * passes. rows() then reads each visible row as heading or note text. G2 and G6 are article guids,
 * and the expected headings tie them to articles 2 and 5.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.activities.NoteActivity
import belvarel.vitaly.zakonorujie.adapters.ArticleNoteItemHolder
import belvarel.vitaly.zakonorujie.services.phantomCreateDb
import belvarel.vitaly.zakonorujie.services.saveNote
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs posted work, the 500 ms click block and a layout pass. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Reads the latest dialog, so it must follow the press that opened it: the first idle lets the
     * dialog appear, and the second lets the save reach the lists.
     */
    private fun typeInNoteDialogAndSave(text: String) {
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.noteAddData)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
    }

    /**
     * Heading text is tried before note text; a row with neither, such as the empty last row,
     * reads as an empty string.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.map {
        (it.findViewById<TextView>(R.id.headerNotesText) ?: it.findViewById<TextView>(R.id.noteDataText))?.text?.toString().orEmpty()
    }

    @Test
    fun articleDrawerAddsEditsAndDeletesANote() {
        val intent = Intent(app, ArticleActivity::class.java).putExtra(ArticleActivity.ARTICLE_GUID, G6)
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.noteRecycler)
        // NoteActivity is built first so its list can later be checked against the edit made in
        // the drawer.
        val notes = Robolectric.buildActivity(NoteActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.myNoteRecycler)

        activity.findViewById<View>(R.id.addNoteButton).performClick()
        typeInNoteDialogAndSave("Сейф")
        // Saving finishes off the main thread, so the test waits for the adapter to hold the note,
        // then idles once more for layout.
        waitUntil { recycler.adapter?.itemCount == 1 }
        idle()
        // Notes are shown with a bullet prefix.
        assertEquals(listOf("• Сейф"), recycler.rows())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noteLayout).visibility)

        // Tapping an existing note reopens the dialog to edit it instead of adding.
        recycler.getChildAt(0).performClick()
        typeInNoteDialogAndSave("Сейф заперт")
        assertEquals("Заметка обновлена", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("• Сейф заперт"), recycler.rows())
        // The NoteActivity built earlier shows the edit too: the article 5 heading, the note and
        // the empty last row.
        assertEquals(listOf("Статья 5. Хранение оружия", "• Сейф заперт", ""), notes.rows())

        (recycler.findViewHolderForAdapterPosition(0) as ArticleNoteItemHolder).deletePic.performClick()
        // Deleting asks for confirmation through the activity's dialog; its positive button
        // carries it out.
        activity.dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, recycler.adapter!!.itemCount)
        // Once the last note is gone, the drawer shows its placeholder view.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nothingNote).visibility)
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun noteActivityListsCommonAndArticleNotesFiltersAndOpensTheArticle() {
        phantomCreateDb(app) // as MainActivity does on start, before anything writes
        saveNote(app, "Хранить в сейфе", G6)
        saveNote(app, "Действует везде", G2)
        val activity = Robolectric.buildActivity(NoteActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.myNoteRecycler)

        activity.findViewById<View>(R.id.addFloatButton).performClick()
        typeInNoteDialogAndSave("Купить сейф")
        // Common notes come first, then article headings in article order, each with its notes,
        // then the empty row.
        assertEquals(listOf("Общие заметки", "• Купить сейф", "Статья 2. Сфера действия закона", "• Действует везде",
                "Статья 5. Хранение оружия", "• Хранить в сейфе", ""), recycler.rows())

        // The upper-case query still matches сейф, while article 2 and its note drop out.
        activity.findViewById<EditText>(R.id.searchText).setText("СЕЙФ")
        idle()
        assertEquals(listOf("Общие заметки", "• Купить сейф", "Статья 5. Хранение оружия", "• Хранить в сейфе", ""),
                recycler.rows())

        // After filtering, row 2 is the article 5 heading, and tapping a heading opens its
        // article.
        recycler.getChildAt(2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, started.component!!.className)
        assertEquals(G6, started.getStringExtra(ArticleActivity.ARTICLE_GUID))
    }

    companion object {
        const val G2 = "a0000000-0000-4000-8000-000000000002"
        const val G6 = "a0000000-0000-4000-8000-000000000006"
    }
}
