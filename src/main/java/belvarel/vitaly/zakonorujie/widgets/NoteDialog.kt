/*
 * Shows an editor dialog for one note, passed in as a NoteClass in the fragment arguments, where
 * id 0 marks a note not yet stored and any other id marks an existing one. onCreateDialog builds
 * the view and wires three actions: voice input, sharing and saving. Voice input goes out as a
 * speech-recognition request, and onActivityResult writes the result back through the saved
 * noteDataLink field. Saving calls saveGlobalNote, saveNote or updateNote, then fires the add or
 * update listener and dismisses. Create the dialog through newDialog, because onCreateDialog needs
 * those arguments, and set the listeners before the user saves.
 */
package belvarel.vitaly.zakonorujie.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.services.saveGlobalNote
import belvarel.vitaly.zakonorujie.services.saveNote
import belvarel.vitaly.zakonorujie.services.updateNote

class NoteDialog : AppCompatDialogFragment() {

    /**
     * Called only after a new note (id 0) is saved successfully, for both global and article
     * notes.
     */
    private var noteAddListener: OnEmptyListener? = null
    /**
     * Called only after updateNote succeeds for an existing note.
     */
    private var noteUpdateListener: OnEmptyListener? = null

    /**
     * Holds the note field so onActivityResult, which runs outside onCreateDialog, can write
     * recognized speech into it; it stays null until the dialog is built.
     */
    private var noteDataLink: EditText? = null

    fun setOnNoteUpdateListener(value: OnEmptyListener){
        noteUpdateListener = value
    }

    fun setOnNoteAddListener(value: OnEmptyListener){
        noteAddListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mBuilder = AlertDialog.Builder(activity!!)
        val dialogView = activity!!.layoutInflater.inflate(R.layout.note_dialog, null)
        // Needs a NoteClass under CONTENT_SEND, as newDialog stores it; missing arguments make the
        // !! throw.
        val contentTransfer = arguments!!.getSerializable(CONTENT_SEND) as NoteClass
        val headView: TextView = dialogView.findViewById(R.id.noteAddHead)
        val nameView: TextView = dialogView.findViewById(R.id.noteAddName)
        val noteData: EditText = dialogView.findViewById(R.id.noteAddData)
        noteDataLink = noteData
        val voiceButton: ImageView = dialogView.findViewById(R.id.voiceAddButton)
        val shareButton: ImageView = dialogView.findViewById(R.id.shareDialogButton)
        noteData.setText(contentTransfer.data)
        // A stored note shows its add date in the header, so dateAdd must be non-null whenever id
        // is not 0.
        if (contentTransfer.id != 0) {
            @SuppressLint("SimpleDateFormat") val dtFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            headView.text = dtFormat.format(contentTransfer.dateAdd!!)
        } else {
            headView.text = if (contentTransfer.isGlobal) "Общая заметка"
            else "Статья " + contentTransfer.textNum
        }
        // For a new note the header already names the target, so this line is hidden; for a stored
        // note the header holds the date, so this line names the global or article target instead.
        if (contentTransfer.id == 0){
            nameView.visibility = View.GONE
        }else{
            if (contentTransfer.isGlobal) {
                nameView.text = "Общая заметка"
                nameView.visibility = View.VISIBLE
            } else {
                nameView.text = "Статья " + contentTransfer.textNum
                nameView.visibility = View.VISIBLE
            }
        }
        // If no app handles the speech intent, startActivityForResult throws and the catch shows a
        // help toast instead.
        voiceButton.setOnClickListener {
            try{
                val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under SPEECH_REQUEST_MODE.
                startActivityForResult(i, SPEECH_REQUEST_MODE)
            }catch (ex: Exception){
                val speechHelp = getString(R.string.speech_text)
                Toast.makeText(requireActivity(), speechHelp, Toast.LENGTH_SHORT).show()
            }
        }
        shareButton.setOnClickListener {
            if (noteData.text.toString().isNotBlank()) {
                // The shared text has three lines, each followed by a line break: the app name, a
                // label that is global or carries textNum, and the current field text.
                val sb = StringBuilder()
                sb.append(activity!!.applicationContext.getString(R.string.app_name))
                sb.appendln()
                sb.append(if (contentTransfer.isGlobal) "Общая заметка:" else "Заметка к статье " + contentTransfer.textNum + ":")
                sb.appendln()
                sb.append(noteData.text.toString())
                sb.appendln()
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity!!.applicationContext.getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
                startActivity(Intent.createChooser(sendIntent, activity!!.applicationContext.getString(R.string.app_name)))
            } else{
                Toast.makeText(requireActivity(), "Текст заметки пуст", Toast.LENGTH_SHORT).show()
            }
        }
        mBuilder.setView(dialogView)
        // The close button has no listener, so it only dismisses; the save button also starts
        // without one and gets its handler in the show listener below.
        mBuilder.setPositiveButton("Закрыть", null)
        mBuilder.setNeutralButton("Сохранить", null)
        val d = mBuilder.create()
        // The save button is wired after showing so the dialog stays open when the text is empty or saving fails
        d.setOnShowListener { dialog ->
            val b = d.getButton(AlertDialog.BUTTON_NEUTRAL)
            b.setOnClickListener {
                // The blank check uses the raw text but the stored text is trimmed, so "  note "
                // is saved as "note".
                if (noteData.text.toString().isNotBlank()) {
                    val c = Calendar.getInstance()
                    val dateAdd = c.time
                    val dataAdd = noteData.text.toString().trim()
                    // There are three save paths: a new global note, a new article note keyed by
                    // guid, or an update of the stored note by id; each takes the current time as
                    // its date.
                    if (contentTransfer.id == 0) {
                        if (contentTransfer.isGlobal) {
                            val result = saveGlobalNote(activity!!.applicationContext, dataAdd, dateAdd)
                            if (result) {
                                noteAddListener?.onEmptyEvent()
                                this.dismiss()
                                Toast.makeText(requireActivity(), "Заметка добавлена", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val result = saveNote(activity!!.applicationContext, dataAdd, contentTransfer.guid, dateAdd)
                            if (result) {
                                noteAddListener?.onEmptyEvent()
                                this.dismiss()
                                Toast.makeText(requireActivity(), "Заметка добавлена", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        val result = updateNote(activity!!.applicationContext, contentTransfer.id, dataAdd, dateAdd)
                        if (result) {
                            noteUpdateListener?.onEmptyEvent()
                            this.dismiss()
                            Toast.makeText(requireActivity(), "Заметка обновлена", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else{
                    Toast.makeText(requireActivity(), "Текст заметки пуст", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return d
    }

    /**
     * The when is the expression body, so both branches return the Unit from the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        when (requestCode) {
            SPEECH_REQUEST_MODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // If the result is OK but carries no intent, data!! throws and the catch
                        // shows the speech error toast.
                        val result: ArrayList<String?>? = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        // Takes the first recognition hypothesis and replaces the whole field
                        // rather than appending; a null list gives "" and clears the field, while
                        // an empty list throws on index 0 and ends in the error toast.
                        val toFindAdd : String? = if (result == null) "" else result[0]
                        if(toFindAdd != null && noteDataLink != null){
                            noteDataLink!!.setText(toFindAdd)
                        }
                    } catch (ex: Exception) {
                        val speechHelp = getString(R.string.speech_error)
                        Toast.makeText(requireActivity(), speechHelp, Toast.LENGTH_SHORT).show()
                    }
                }
                super.onActivityResult(requestCode, resultCode, data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    companion object {
        private const val CONTENT_SEND = "CONTENT_SEND"
        private const val SPEECH_REQUEST_MODE: Int = 101

        /**
         * retainInstance keeps this instance when the activity is recreated, so the listener
         * fields set on it survive a configuration change.
         */
        fun newDialog(contentSend: NoteClass): NoteDialog =
            NoteDialog().apply {
                retainInstance = true
                val args = Bundle()
                args.putSerializable(CONTENT_SEND, contentSend)
                arguments = args
            }
    }
}
