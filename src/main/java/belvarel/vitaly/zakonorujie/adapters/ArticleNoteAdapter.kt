/*
 * Shows a list of notes in a RecyclerView, using one note_item row per note. onCreateViewHolder
 * inflates a row into an ArticleNoteItemHolder. onBindViewHolder fills it with the note text (with
 * a bullet prefix, at the text size from settings) and its add date. It also sends row taps to
 * clickListener and delete-icon taps to deleteListener. swap and clear change the list passed to
 * the constructor in place, so the caller's list changes too, and then they redraw every row.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting

/**
 * deleteListener is a var so it can be set after construction through setOnDeleteClickListener;
 * while it is null, tapping the delete icon does nothing.
 */
class ArticleNoteAdapter(private val noteClasses: MutableList<NoteClass>,
                         private val clickListener: OnNoteClickListener,
                         private val context: Context,
                         private var deleteListener: OnNoteClickListener? = null)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Обработчик кнопки удаления.
     */
    fun setOnDeleteClickListener(value: OnNoteClickListener) {
        deleteListener = value
    }

    /**
     * Создание шаблона элемента.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleNoteItemHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.note_item, parent, false)
        return ArticleNoteItemHolder(view)
    }

    override fun getItemCount(): Int {
        return noteClasses.size
    }

    /**
     * Связывание шаблона с контекстом.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position comes from RecyclerView and stays below getItemCount, which is the current size
        // of noteClasses.
        val noteClass: NoteClass = noteClasses[position]

        //Получение значения, выбранного в настройках.
        val textSize = getTextSizeSetting(context)
        //Зависимость, обязательное условие.
        val articleHolder: ArticleNoteItemHolder = holder as ArticleNoteItemHolder
        //Связывание с обработчиком событий.
        articleHolder.bind(noteClass, clickListener)
        //Текстовые поля с промежуточными значениями.
        articleHolder.data.text = "• ${noteClass.data}"
        articleHolder.data.textSize = textSize
        // The pattern gives day.month.year with 24-hour time to the second, and the default locale
        // is read again on every bind.
        articleHolder.smallText.text = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(noteClass.dateAdd)
        //Кнопка удаления.
        articleHolder.deletePic.setOnClickListener { deleteListener?.onClick(noteClass) }
    }

    /**
     * Очистка списка и перемещение новых данных в него.
     */
    fun swap(data: List<NoteClass>) {
        noteClasses.clear()
        noteClasses.addAll(data)
        // No positions are tracked, so every visible row is rebound after the replacement.
        notifyDataSetChanged()
    }

    /**
     * Удаление элементов из списка.
     */
    fun clear() {
        noteClasses.clear()
        notifyDataSetChanged()
    }
}
