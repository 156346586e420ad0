/*
 * Deletes a single note after the user confirms it in an AlertDialog. The blockClick guard drops
 * overlapping clicks. The positive button calls deleteNote with the note's id. If that call
 * succeeds, the list for the note's guid is refreshed, a short toast is shown and a local
 * broadcast on update_note_receiver is sent. If it fails, only an error toast appears.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.services.deleteNote

class DeleteNoteListener(
    private val activity: ArticleActivity
): OnNoteClickListener {
    override fun onClick(noteClass: NoteClass) {
        if(activity.blockClick){
            return
        }

        activity.blockClickable()

        val dialogBuilder = AlertDialog.Builder(
            activity,
            R.style.AppCompatAlertDialogStyle
        )
        dialogBuilder.setTitle("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043c\u0435\u0442\u043a\u0443?")
        dialogBuilder.setPositiveButton(
            "\u0414\u0430"
        ) { _: DialogInterface, _: Int ->
            val applicationContext = activity.applicationContext
            // deleteNote returns a Boolean, and the refresh and broadcast run only when it is
            // true.
            if(
                deleteNote(
                    applicationContext,
                    noteClass.id
                )
            ){
                // Uses the deleted note's own guid rather than the pager's current article, so the
                // list the note belonged to is reloaded.
                activity.updateAdapter(noteClass.guid)
                val toast = Toast.makeText(
                    activity,
                    "\u0417\u0430\u043c\u0435\u0442\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430",
                    Toast.LENGTH_SHORT
                )
                toast.show()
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
            }else{
                val toast = Toast.makeText(
                    activity,
                    "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0438 \u0437\u0430\u043c\u0435\u0442\u043a\u0438!",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }

        // A null listener makes the negative button only dismiss the dialog, with no deletion.
        dialogBuilder.setNegativeButton(
            "\u041d\u0435\u0442",
            null
        )

        // Stored on the activity, replacing whatever dialog reference it held before.
        activity.dialog =
            dialogBuilder.create()
        activity.dialog?.show()

        // The block is lifted once the dialog is shown, not after the user answers.
        activity.unBlock()
    }

}
