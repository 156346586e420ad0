/*
 * Adds a note to the article currently shown in the article pager. The activity's blockClick flag
 * drops repeated clicks. A NoteClass carrying the current article's guid and textNum is shown in a
 * NoteDialog. When the dialog reports an added note, that article's list is refreshed and a local
 * broadcast on update_note_receiver tells other receivers to reload.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.widgets.NoteDialog

internal class AddNoteClickListener(
    private val activity: ArticleActivity
): View.OnClickListener {
    override fun onClick(view: View?) {
        if(activity.blockClick){
            return
        }

        activity.blockClickable()

        val articleClasses = activity.articleClasses
        // The pager's current page index picks the article, so articleClasses must follow the
        // pager's page order; an index past its end throws.
        val content = articleClasses[
            activity.findViewById<ViewPager>(R.id.articlePager).currentItem
        ]
        val note = NoteClass()
        note.guid = content.guid
        note.textNum = content.textNum
        val dialog =
            NoteDialog
                .newDialog(
                    note
                )
        dialog.show(
            activity.supportFragmentManager,
            "ADD_NOTE_DIALOG_TAG"
        )

        // content is captured at click time, so the refresh targets that article even if the user
        // pages away before saving.
        dialog.setOnNoteAddListener(
            object: OnEmptyListener {
                override fun onEmptyEvent() {
                    activity.updateAdapter(content.guid)
                    val manager = LocalBroadcastManager
                        .getInstance(activity)
                    manager.sendBroadcast(
                        Intent(
                            activity
                                .applicationContext
                                .getString(
                                    R.string.update_note_receiver
                                )
                        )
                    )
                }

            }
        )

        // Unblocking happens as soon as show() returns, not when the dialog closes.
        activity.unBlock()
    }
}
