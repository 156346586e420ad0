/*
 * Deletes every note of the article shown in the pager after a confirmation dialog. If the
 * activity's adapter exists and has items, the current article's guid is read and a dialog is
 * shown. Its positive button calls deleteNotes for that guid. On success it refreshes the list,
 * shows a toast and sends the update_note_receiver broadcast; on failure it shows an error toast.
 * With no adapter or an empty one, only a toast is shown. Both paths clear the click block.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.services.deleteNotes

internal class DeleteNotesClickListener(
    private val activity: ArticleActivity
): View.OnClickListener {
    override fun onClick(view: View?) {
        if(activity.blockClick){
            return
        }

        activity.blockClickable()

        // The null check is needed on its own: with a null adapter, itemCount?. yields null, and
        // null != 0 is true. Together the checks send a null or zero-item adapter to the toast at
        // the end.
        if(
            activity.adapter != null
                    &&
                activity.adapter?.itemCount != 0
        ) {
            val articleClasses = activity.articleClasses
            // guid is read before the dialog opens, so the deletion targets the article on screen
            // at click time even if the pager moves while the dialog is up.
            val guid = articleClasses[
                activity.findViewById<ViewPager>(R.id.articlePager).currentItem
            ].guid
            val dialogBuilder = AlertDialog.Builder(
                activity,
                R.style.AppCompatAlertDialogStyle
            )
            dialogBuilder.setTitle(
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0437\u0430\u043c\u0435\u0442\u043a\u0438?"
            )
            dialogBuilder.setPositiveButton(
                "\u0414\u0430"
            ) { _: DialogInterface, _: Int ->
                val applicationContext = activity.applicationContext
                // deleteNotes returns a Boolean; only a true result refreshes and broadcasts.
                if (
                    deleteNotes(
                            applicationContext,
                        guid
                    )
                ) {
                    activity.updateAdapter(guid)
                    val toast = Toast.makeText(
                        activity,
                        "\u0417\u0430\u043c\u0435\u0442\u043a\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u044b",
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
                } else {
                    val toast = Toast.makeText(
                        activity,
                        "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0438 \u0437\u0430\u043c\u0435\u0442\u043e\u043a!",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }

            dialogBuilder.setNegativeButton(
                "\u041d\u0435\u0442",
                null
            )

            activity.dialog = dialogBuilder.create()
            activity.dialog?.show()

            // As in the other listeners, unblocking does not wait for the user's answer.
            activity.unBlock()

            // Returning here keeps the no-notes toast below from showing alongside the dialog.
            return
        }

        // Reached only when the adapter is null or reports zero items.
        Toast.makeText(
            activity,
            "\u0417\u0430\u043c\u0435\u0442\u043e\u043a \u043d\u0435\u0442",
            Toast.LENGTH_SHORT
        ).show()

        activity.unBlock()
    }
}
