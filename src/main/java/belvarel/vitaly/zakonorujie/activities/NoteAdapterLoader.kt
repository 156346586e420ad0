package belvarel.vitaly.zakonorujie.activities

import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.ArticleNoteAdapter
import belvarel.vitaly.zakonorujie.services.getNotesByArticleGuid

/**
 * Runs as an Anko async block: notes are read off the UI thread, and views are touched only inside
 * uiThread.
 */
internal class NoteAdapterLoader(val activity: ArticleActivity, val articleGuid: String) : (AnkoAsyncContext<ArticleActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<ArticleActivity>) {
        val ctx = activity.applicationContext
        val tmpNotes = getNotesByArticleGuid(ctx, articleGuid) //Получение заметок к статье (локальные заметки)
        // Anko skips this block if the weakly held activity is gone; it is that activity.
        asyncContext.uiThread {
            //Установка адаптера для RecyclerView в UI-потоке
            val onNoteClickListener = UpdateNoteListener(activity)
            activity.adapter = ArticleNoteAdapter(tmpNotes.toMutableList(), onNoteClickListener, ctx)
            activity.findViewById<RecyclerView>(R.id.noteRecycler).adapter = activity.adapter
            activity.adapter?.setOnDeleteClickListener(DeleteNoteListener(activity))
            // Shows the note layout, or the empty-state view when no notes were found.
            activity.checkAdapterInterface()
        }
    }
}
