package belvarel.vitaly.zakonorujie.activities

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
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
class NoteAdapterLoader(val activity: ArticleActivity, val articleGuid: String) : Function1<AnkoAsyncContext<ArticleActivity>, Unit> {
    /** The activity, as the note listeners reach it through NoteAdapterListener. */
    val parent: ArticleActivity get() = activity

    override fun invoke(asyncContext: AnkoAsyncContext<ArticleActivity>) {
        val ctx = activity.applicationContext
        val tmpNotes = getNotesByArticleGuid(ctx, articleGuid) //Получение заметок к статье (локальные заметки)
        // Anko skips this block if the weakly held activity is gone; it is that activity.
        asyncContext.uiThread {
            //Установка адаптера для RecyclerView в UI-потоке
            val onNoteClickListener = UpdateNoteListener(NoteAdapterListener(this))
            activity.adapter = ArticleNoteAdapter(tmpNotes.toMutableList(), onNoteClickListener, ctx)
            activity.findViewById<RecyclerView>(R.id.noteRecycler).adapter = activity.adapter
            activity.adapter?.setOnDeleteClickListener(DeleteNoteListener(NoteAdapterListener(this)))
            // The empty-state view is shown instead of the note layout when no notes were found.
            activity.findViewById<ScrollView>(R.id.nothingNote).visibility = if (tmpNotes.isEmpty()) View.VISIBLE else View.GONE
            activity.findViewById<RelativeLayout>(R.id.progressBarNote).visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.noteLayout).visibility = if (tmpNotes.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
