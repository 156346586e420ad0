/*
 * Tests the note ordering and filtering rules and the refusals in an article's note drawer. The
 * first test writes two common notes and notes for two articles into a fresh database, builds
 * NoteAdapter over getAllNotes, and checks filterData through item ids. The second sorts a
 * shuffled list with NoteComparator. The third opens ArticleActivity with no notes saved and
 * checks that delete-all and a blank note are both turned down with a toast.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.adapters.NoteAdapter
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.classes.NoteComparator
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.services.getAllNotes
import belvarel.vitaly.zakonorujie.services.phantomCreateDb
import belvarel.vitaly.zakonorujie.services.saveGlobalNote
import belvarel.vitaly.zakonorujie.services.saveNote
import java.time.Duration
import java.util.Date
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
class NoteRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a NoteClass with only the fields the comparator reads; the defaults give a plain
     * article note with num 0.
     */
    private fun note(data: String, type: NoteTypeEnum = NoteTypeEnum.NOTE, num: Int = 0, global: Boolean = false) =
        NoteClass().also { it.data = data; it.type = type; it.num = num; it.isGlobal = global }

    @Test
    fun filterDataKeepsMatchingNotesUnderTheirHeadingAndTheEmptyRow() {
        phantomCreateDb(app)
        // Ids 1 and 2 below hold the two common notes, and only id 1 survives the сейф filter, so
        // the newer note, dated 3000, comes first in the full list.
        saveGlobalNote(app, "Купить СЕЙФ", Date(3000))
        saveGlobalNote(app, "Позвонить", Date(2000))
        saveNote(app, "Сейф в шкафу", NoteTest.G6, Date(1000))
        saveNote(app, "Ключ от сейфа", NoteTest.G6, Date(4000))
        saveNote(app, "Везде", NoteTest.G2, Date(5000))
        val adapter = NoteAdapter(object : OnNoteClickListener {
            override fun onClick(noteClass: NoteClass) {}
        }, app, getAllNotes(app).toMutableList())
        // Reads item ids instead of row views, so the check needs no layout pass.
        fun shown() = (0 until adapter.itemCount).map { adapter.getItemId(it) }

        // Matching ignores case: СЕЙФ and сейфа both match, while article 2's note Везде drops out
        // together with its heading, ids 3 and 4.
        adapter.filterData("сейф")
        // ids are positions in the full list: common head 0, notes 1-2; article 2 head 3, note 4; article 5 head 5, notes 6-7; EMPTY 8
        assertEquals(listOf(0L, 1L, 5L, 6L, 7L, 8L), shown())
        // Five rows besides EMPTY: the common heading and one note, plus the article 5 heading and
        // its two notes.
        assertEquals(5, adapter.getItemCountNoEmpty())

        adapter.filterData("нет такого")
        // With no match the headings go too, and only EMPTY, id 8, stays.
        assertEquals(listOf(8L), shown())
        assertEquals(0, adapter.getItemCountNoEmpty())

        // An empty query brings back all nine rows in their original order.
        adapter.filterData("")
        assertEquals((0L..8L).toList(), shown())
    }

    @Test
    fun noteComparatorPutsCommonNotesFirstHeadingsBeforeTheirNotesArticlesByNumAndEmptyLast() {
        val empty = note("", NoteTypeEnum.EMPTY)
        val head6 = note("Статья 5", NoteTypeEnum.HEAD, 6)
        val head2 = note("Статья 2", NoteTypeEnum.HEAD, 2)
        val globalHead = note("Общие заметки", NoteTypeEnum.HEAD, global = true)
        val a6 = note("a6", num = 6)
        val b2 = note("b2", num = 2)
        val g1 = note("g1", global = true)
        val a2 = note("a2", num = 2)
        val g2 = note("g2", global = true)
        // The input is shuffled so every rule has to come from the comparator rather than from the
        // input order.
        val input = listOf(empty, a6, b2, g1, head6, a2, head2, g2, globalHead)

        // Common heading and notes come first, then each article heading followed by its notes,
        // num 2 before 6, with EMPTY last; b2 stays before a2 and g1 before g2, so equal notes
        // keep their input order because sortedWith is stable.
        assertEquals(listOf(globalHead, g1, g2, head2, b2, a2, head6, a6, empty).map { it.data },
                input.sortedWith(NoteComparator()).map { it.data })
    }

    @Test
    fun drawerSaysNoNotesAndRefusesAnEmptyNote() {
        val intent = Intent(app, ArticleActivity::class.java).putExtra(ArticleActivity.ARTICLE_GUID, NoteTest.G6)
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()

        // With no notes saved, delete-all only reports a toast.
        activity.findViewById<View>(R.id.deleteAllNote).performClick()
        assertEquals("\u0417\u0430\u043c\u0435\u0442\u043e\u043a \u043d\u0435\u0442", ShadowToast.getTextOfLatestToast())

        // Idles so posted work runs before the add button is pressed, as NoteTest's idle does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.addNoteButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Only spaces and a newline: the text counts as empty.
        dialog.findViewById<EditText>(R.id.noteAddData)!!.setText("  \n ")
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("Текст заметки пуст", ShadowToast.getTextOfLatestToast())
        // The dialog stays open and nothing is written, as the empty getAllNotes result confirms.
        assertTrue(dialog.isShowing)
        assertEquals(emptyList<NoteClass>(), getAllNotes(app))
    }
}
