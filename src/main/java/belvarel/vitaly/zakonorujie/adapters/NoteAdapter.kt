/*
 * Shows notes grouped under header rows, with separator rows between groups, and narrows them by a
 * search query. The adapter keeps two lists of the same NoteClass objects: originalNotesClasses
 * holds the full data, and notesClasses holds what is on screen. swap and swapFilter replace both
 * lists, and filterData rebuilds the shown list from the full one. getItemViewType picks a layout
 * from each note's NoteTypeEnum and global flag. Binding fills in header text, note text with any
 * match highlighted, the creation time, and a delete button that reports to the separate delete
 * listener.
 */
package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.replaceSearchHTML
import belvarel.vitaly.zakonorujie.services.setTextViewHTML

class NoteAdapter(private val noteClickListener: OnNoteClickListener,
                  private val context: Context, private val notesClasses: MutableList<NoteClass> = mutableListOf(),
                  private var deleteListener: OnNoteClickListener? = null, private val originalNotesClasses: MutableList<NoteClass> = mutableListOf()) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type codes link getItemViewType to onCreateViewHolder; an unknown code falls back
     * to the note item layout.
     */
    companion object {
        private const val TYPE_HEADER: Int = 0
        private const val TYPE_ITEM: Int = 1
        private const val TYPE_EMPTY: Int = 2
        private const val TYPE_HEAD_GLOBAL: Int = 3
    }

    init {
        // Copies the starting notes into the full list, so that an empty query in filterData can
        // restore them. Both lists hold the same objects, so a change to searchData shows in both.
        this.originalNotesClasses.addAll(this.notesClasses)
        // Stable ids let RecyclerView match rows by getItemId across notifyDataSetChanged, so the
        // ids of the rows on screen need to be distinct.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderNotesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notes_header_item, parent, false))
            TYPE_ITEM -> ItemNotesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notes_item, parent, false))
            TYPE_EMPTY -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false))
            TYPE_HEAD_GLOBAL -> HeaderNotesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notes_header_global, parent, false))

            else -> ItemNotesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notes_item, parent, false))
        }
    }

    fun setOnDeleteClickListener(value: OnNoteClickListener) {
        this.deleteListener = value
    }

    override fun getItemViewType(position: Int): Int {

        // The global test has to come before the plain HEAD test, or global headers would get the
        // ordinary header layout. EMPTY rows are separators, and every other type is a note item.
        return if (this.notesClasses[position].type === NoteTypeEnum.HEAD && this.notesClasses[position].isGlobal)
            TYPE_HEAD_GLOBAL else if (this.notesClasses[position].type === NoteTypeEnum.HEAD)
            TYPE_HEADER else if (this.notesClasses[position].type === NoteTypeEnum.EMPTY)
            TYPE_EMPTY else TYPE_ITEM

    }


    override fun getItemCount(): Int {
        return this.notesClasses.size
    }

    fun getItemCountNoEmpty(): Int {
        // Headers count here, because only separator rows are left out.
        return this.notesClasses.asSequence().filter { it.type != NoteTypeEnum.EMPTY }.count()
    }

    fun getOriginalItemCountNoEmpty(): Int {
        return this.originalNotesClasses.asSequence().filter { it.type != NoteTypeEnum.EMPTY }.count()
    }

    override fun getItemId(position: Int): Long {
        // The Int ids value becomes the stable id, so two shown notes with equal ids would be
        // treated as the same row.
        return this.notesClasses[position].ids.toLong();
    }

    /**
     * Replaces both lists and redraws everything, which drops any active filter; searchData on the
     * new items is left as it is.
     */
    fun swap(data: List<NoteClass>) {
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Works like swap, but then reapplies query so the screen stays filtered; filterData makes the
     * only notifyDataSetChanged call.
     */
    fun swapFilter(data: List<NoteClass>, query: String) {
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        filterData(query)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val noteClass = this.notesClasses[position];

        // A separator row has nothing to bind.
        if (noteClass.type === NoteTypeEnum.EMPTY) {
            return
        }

        // The text size setting is read on every bind, so a changed setting shows up as rows are
        // rebound.
        val textSize = getTextSizeSetting(this.context)

        if (noteClass.type === NoteTypeEnum.HEAD) {
            // This cast works because getItemViewType sends every HEAD, global or not, to a layout
            // built as HeaderNotesViewHolder.
            val holderHead = holder as HeaderNotesViewHolder
            holderHead.headerText.textSize = textSize
            holderHead.headerText.text = noteClass.data
            // Обновление заголовка глобальных заметок не вызывает клика!
            if (!noteClass.isGlobal) {
                holderHead.bind(noteClass, noteClickListener)
            } else {
                holderHead.bind(noteClass, null)
            }
        } else {
            val holderItem = holder as ItemNotesViewHolder
            holderItem.line.visibility = View.VISIBLE
            holderItem.deleteImage.visibility = View.VISIBLE
            // Внутренности каждой заметки
            holderItem.bind(noteClass, noteClickListener)
            // Equal strings mean no highlight was added, so plain text is enough. Otherwise
            // searchData holds the marked-up text from replaceSearchHTML and is rendered as HTML.
            if (noteClass.data == noteClass.searchData) {
                holderItem.noteData.text = "• " + noteClass.data
            } else {
                setTextViewHTML(holderItem.noteData, StringBuilder().append("• ").append(noteClass.searchData).toString())
            }

            // Размер текста - общий из настроек
            holderItem.noteData.textSize = textSize;

            // Время создания заметки
            val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            // The time is shown as day.month.year hour:minute:second on a 24-hour clock.
            val time = formatter.format(noteClass.dateAdd)

            holderItem.noteSmallText.text = time

            // The lambda captures this row's noteClass; if no delete listener is set, the tap does
            // nothing.
            holderItem.deleteImage.setOnClickListener {
                this.deleteListener?.onClick(noteClass)
            }
        }
    }

    fun filterData(queryInit: String) {
        // Both the query and the note text are lowercased, so matching is a case-insensitive
        // substring test.
        var query = queryInit.lowercase()
        this.notesClasses.clear()

        if (query.isEmpty()) {
            originalNotesClasses.forEach {
                // Resets searchData to the plain text, so no highlight from an earlier query is
                // left behind.
                it.searchData = it.data
            }
            notesClasses.addAll(originalNotesClasses)
        } else {
            // Заголовок, которому предшествует найденный текст добавлять при первом попадании
            var head: NoteClass? = null
            // Example: with [H1, a, b, EMPTY, H2, c] and a query that matches only b and c, the
            // result is [H1, b, EMPTY, H2, c]. A header is added just before its first match, so a
            // header with no matches is dropped, while every separator is kept.
            for (notesClass in originalNotesClasses) {
                if (notesClass.type === NoteTypeEnum.HEAD) {
                    head = notesClass
                    continue
                } else if (notesClass.type === NoteTypeEnum.EMPTY) {
                    // На случай, если попался разделитель
                    this.notesClasses.add(notesClass);
                    continue
                } else {
                    val d = notesClass.data.lowercase()
                    if (d.contains(query)) {
                        if (head != null) {
                            this.notesClasses.add(head)
                            head = null
                        }
                        // searchData is reset to data first, so the highlight is built from plain
                        // text and not from an earlier highlighted version.
                        notesClass.searchData = notesClass.data
                        notesClass.searchData = replaceSearchHTML(query, notesClass.searchData, true);

                        this.notesClasses.add(notesClass);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }
}
