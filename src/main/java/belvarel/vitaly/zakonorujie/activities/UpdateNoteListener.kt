package belvarel.vitaly.zakonorujie.activities

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.widgets.NoteDialog

/**
 * Opens the note dialog to edit an existing note from the adapter.
 */
class UpdateNoteListener(
    private val parent: NoteAdapterListener
): OnNoteClickListener {
    override fun onClick(noteClass: NoteClass) {
        // The same click block as the other handlers; unBlock must run on every path.
        if (parent.parent.parent.blockClick){
            return
        }

        parent.parent.parent.blockClickable()

        val articleClasses = parent.parent.parent.articleClasses
        val articles =
            articleClasses[
                parent.parent.parent.findViewById<ViewPager>(R.id.articlePager).currentItem
            ]
        // id and dateAdd come from the tapped note so the same note is edited; guid and textNum
        // come from the article in the pager.
        val newNote = NoteClass()
        newNote.id = noteClass.id
        newNote.guid = articles.guid
        newNote.textNum = articles.textNum
        newNote.dateAdd = noteClass.dateAdd
        newNote.data = noteClass.data
        val dialog =
            NoteDialog.newDialog(
                newNote
            )
        dialog.show(
            parent.parent.parent.supportFragmentManager,
            "UPDATE_NOTE_DIALOG_TAG"
        )
        dialog.setOnNoteUpdateListener(
            object : OnEmptyListener {
                override fun onEmptyEvent() {
                    // Refreshes the current article's list and broadcasts so other receivers of
                    // update_note_receiver reload.
                    parent.parent.parent.updateAdapter(articles.guid)
                    LocalBroadcastManager.getInstance(parent.parent.parent).sendBroadcast(
                        Intent(parent.parent.parent.applicationContext.getString(R.string.update_note_receiver))
                    )
                }
            }
        )

        parent.parent.parent.unBlock()
    }
}
