package belvarel.vitaly.zakonorujie.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.enums.ContentEnum
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.listeners.OnContentClickListener
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.replaceSearchHTML
import belvarel.vitaly.zakonorujie.services.setTextViewHTML

/**
 * OriginalContentClasses is the full source list that every filter reads from; contentClasses is
 * only what is currently shown. Both share the same ContentClass objects, so searchName changes
 * affect both.
 */
class ContentAdapter(private val contentListener: OnContentClickListener,
                     private val context: Context,
                     private val contentClasses: MutableList<ContentClass> = mutableListOf(),
                     private val originalContentClasses: MutableList<ContentClass> = mutableListOf())
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Виды возможных шаблонов для списка.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    init {
        //Добавление в список для начального отображения.
        originalContentClasses.addAll(contentClasses)
        // Stable ids require every ContentClass.ids value to be unique across headers and articles
        // alike.
        setHasStableIds(true)
    }

    /**
     * Создание нужного шаблона в зависимости от полученного значения.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (viewType == TYPE_HEADER) {
            //Шаблон заголовка.
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_header_item, parent, false)
            return ContentHeaderViewHolder(view)
        } else {
            //Шаблон элемента.
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_item, parent, false)
            return ContentItemViewHolder(view)
        }
    }

    /**
     * Проверка нужного типа.
     */
    override fun getItemViewType(position: Int): Int {
        // Only CHAPTER entries use the header layout; every other type uses the article layout.
        return if (contentClasses[position].type == ContentEnum.CHAPTER) {
            //Заголовок.
            TYPE_HEADER
        } else {
            //Элемент.
            TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        return contentClasses.size
    }

    /**
     * Установка уникального значения для заголовков и статьей.
     */
    override fun getItemId(position: Int): Long {
        return contentClasses[position].ids.toLong()
    }

    /**
     * Связывание шаблона с контекстом.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cc: ContentClass = contentClasses[position]
        //Получение значения, выбранного в настройках.
        val textSize = getTextSizeSetting(context)
        if (holder is ContentHeaderViewHolder) {
            //Заголовок
            holder.bind(cc, contentListener)
            holder.headerText.textSize = textSize
            holder.headerText.text = cc.name
            holder.headerSmallText.text = cc.smallText
        } else {
            //Элемент
            holder as ContentItemViewHolder
            holder.bind(cc, contentListener)
            holder.nameArticle.textSize = textSize
            // SearchName equals name unless the last search matched this article, in which case it
            // holds markup from replaceSearchHTML.
            if (cc.name == cc.searchName) {
                //Текст без изменений.
                holder.nameArticle.text = cc.name
            } else {
                //При результате поиска.
                setTextViewHTML(holder.nameArticle, cc.searchName)
            }
        }
    }

    /**
     * Заполнение списка нужными данными.
     */
    fun filterData(queryInit: String, filter: ContentFilterEnum = ContentFilterEnum.NO_FILTER, filterId: Int = 0) {
        //Приведение поиска к нижнему регистру.
        val query = queryInit.lowercase(Locale.ROOT)

        //Очистка списка.
        contentClasses.clear()

        val originalContentClassesToSearch: List<ContentClass> = when (filter) {
            //Список действующей главы.
            ContentFilterEnum.CHAPTER -> {
                // The CHAPTER filter drops CHAPTER entries, so the result has no header. PART and
                // GLOBAL_PART keep headers.
                originalContentClasses.filter { it.chapterId == filterId && it.type != ContentEnum.CHAPTER }
            }
            //Список действующего раздела.
            ContentFilterEnum.PART -> {
                originalContentClasses.filter { it.partId == filterId }
            }
            //Список действующей части.
            ContentFilterEnum.GLOBAL_PART -> {
                originalContentClasses.filter { it.globalPartId == filterId }
            }
            //Весь список.
            else -> {
                originalContentClasses
            }
        }

        // An empty query resets searchName on every entry, not only the filtered ones, so no
        // highlight from an earlier search remains. The map result is discarded and is used only
        // for this side effect.
        if (query.isEmpty()) {
            //При пустом значении в поиске.
            originalContentClasses.map {contentClass -> contentClass.searchName = contentClass.name}

            val contentClassesToAdd: List<ContentClass> = when (filter) {
                ContentFilterEnum.NO_FILTER -> {
                    originalContentClasses
                }
                else -> {
                    //Список разделов или часть законов, не являющаяся заголовком.
                    originalContentClassesToSearch
                }
            }

            //Добавление в основной список.
            contentClasses.addAll(contentClassesToAdd)
        } else {
            // A chapter header is added once, just before its first matching article, so chapters
            // with no matches are left out. Articles that come before any header appear without
            // one.
            var header: ContentClass? = null
            var isHeaderProcessed = false

            //Итоговый список, помешаемый в основной.
            val contentClassesToAdd: List<ContentClass> = when (filter) {
                //Добавление заголовков.
                ContentFilterEnum.NO_FILTER -> {
                    originalContentClasses
                }
                else -> {
                    originalContentClassesToSearch
                }
            }

            for (contentClass in contentClassesToAdd) {
                if (contentClass.type == ContentEnum.CHAPTER) {
                    //Заголовок, без логики поиска.
                    header = contentClass
                    //Новый заголовок ещё не добавлен.
                    isHeaderProcessed = false
                    continue
                }
                //Текст найденной статьи, приведенный к строчным значением.
                val text: String = contentClass.name.lowercase(Locale.ROOT)

                // Both the query and the name are lowercased with Locale.ROOT, so matching ignores
                // case. For example, the query "Ст" matches "статья".
                if (text.contains(query)) {
                    //При успешном поиске.
                    //Значение найденной статьи для наименования добавится в зависимости от фильтра.
                    contentClass.searchName = contentClass.name
                    //Замена HTML тегов.
                    contentClass.searchName = replaceSearchHTML(query, contentClass.searchName)

                    if (!isHeaderProcessed && header != null) {
                        //При первом результате добавление предыдущего заголовка.
                        contentClasses.add(header)
                        isHeaderProcessed = true
                    }
                    //Добавление найденного результата.
                    contentClasses.add(contentClass)
                } else {
                    //Отсутствие результата поиска.
                    contentClass.searchName = contentClass.name
                }
            }
        }
        //Обновление списка.
        notifyDataSetChanged()
    }
}
