/*
 * Opens a NoteDialog to edit an existing note. After the blockClick guard, a fresh NoteClass is
 * built with id, dateAdd and data copied from the clicked note. Its guid and textNum come from the
 * pager's current article. When the dialog reports an update, that article's list is refreshed and
 * the update_note_receiver broadcast is sent.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.widgets.NoteDialog

class UpdateNoteListener(
    private val activity: ArticleActivity
): OnNoteClickListener {
    override fun onClick(noteClass: NoteClass) {
        if (activity.blockClick){
            return
        }

        activity.blockClickable()

        val articleClasses = activity.articleClasses
        // Indexed by the pager's current page, so articleClasses must be in the same order as the
        // pages.
        val article =
            articleClasses[
                activity.findViewById<ViewPager>(R.id.articlePager).currentItem
            ]
        // The clicked noteClass object is not passed to the dialog. Its guid and textNum are
        // replaced by the current page's, so the edited note is tied to the article on screen.
        val newNote = NoteClass()
        newNote.id = noteClass.id
        newNote.guid = article.guid
        newNote.textNum = article.textNum
        newNote.dateAdd = noteClass.dateAdd
        newNote.data = noteClass.data
        val dialog =
            NoteDialog.newDialog(
                newNote
            )
        dialog.show(
            activity.supportFragmentManager,
            "UPDATE_NOTE_DIALOG_TAG"
        )
        // Attached after show(), mirroring the add flow; article is captured, so the refresh uses
        // the page current at click time.
        dialog.setOnNoteUpdateListener(
            object : OnEmptyListener {
                override fun onEmptyEvent() {
                    // Refreshes the current article's list and broadcasts so other receivers of
                    // update_note_receiver reload.
                    activity.updateAdapter(article.guid)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(
                        Intent(activity.applicationContext.getString(R.string.update_note_receiver))
                    )
                }
            }
        )

        // The block is lifted as soon as the dialog is shown, not when editing ends.
        activity.unBlock()
    }
}
