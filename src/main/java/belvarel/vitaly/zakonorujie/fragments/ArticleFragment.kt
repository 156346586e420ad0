/*
 * Shows one article's HTML text, found by its guid, in a TextView whose links open other articles
 * through the hosting ArticleActivity. The guid and an optional search string come from arguments
 * built by newFragment. onCreateView loads the text, highlights search matches if the setting
 * allows, turns URL spans into click handlers and registers three listeners on the activity. Those
 * listeners refresh the note label, end an open text selection when the drawer opens and reapply
 * the font size. The context and activity getters fall back to a global activity reference when
 * the fragment is not attached.
 */
package belvarel.vitaly.zakonorujie.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.classes.CustomMovementMethod
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.services.articleActivityReference
import belvarel.vitaly.zakonorujie.services.getArticleData
import belvarel.vitaly.zakonorujie.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.replaceSearchHTML

class ArticleFragment : Fragment() {

    private var articleGuid: String? = null
    private var searchString: String? = null
    private var actionMode: ActionMode? = null
    /**
     * Set in onAttach and cleared in onDetach, and used first by fragmentContext.
     */
    private var privateContext: Context? = null

    /**
     * Falls back from the attached context to the activity's application context, then to the
     * global reference, and throws if that is null too.
     */
    private val fragmentContext: Context
        get() {
            return privateContext ?: activity?.applicationContext ?: articleActivityReference?.applicationContext!!
        }

    private val fragmentActivity: FragmentActivity
        get() {
            return activity?: articleActivityReference!!
        }

    private val articleActivity: ArticleActivity
        get() {
            return fragmentActivity as ArticleActivity
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both keys are written by newFragment, so arguments must come from there; the search
        // string may be null.
        articleGuid = arguments!!.getString(ARTICLE_GUID)
        searchString = arguments!!.getString(ARTICLE_SEARCH)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_article, container, false)
        val textArticle = v.findViewById<TextView>(R.id.articleTextView)
        val noteText = v.findViewById<TextView>(R.id.articleNoteExist)

        textArticle.textSize = getTextSizeSetting(fragmentContext)

        var articleText = getArticleData(fragmentContext, articleGuid!!)

        val searchPreference = getSharedPrefBooleanInvertDefault(fragmentContext.getString(R.string.SEARCH_RESULT_PREF), fragmentContext)
        // Highlighting runs only when the preference is true and a search string was passed.
        if(searchPreference && searchString != null){
            articleText = replaceSearchHTML(searchString as String, articleText)
        }

        textArticle.movementMethod = CustomMovementMethod()

        setTextViewHTMLClickable(textArticle, articleText)

        // Keeps the current selection mode so the drawer listener can finish it; returning false
        // from prepare and item clicks leaves the system menu and its default actions in place.
        textArticle.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                return true
            }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
            }
        }

        //проверка на наличе заметок
        if(articleActivity.noteExist(articleGuid!!))
            noteText.visibility = View.VISIBLE
        else
            noteText.visibility = View.GONE

        // Rechecks notes each time the activity reports an adapter change, so the label hides once
        // the article's last note is removed.
        articleActivity.setOnAdapterChangeListener(object: OnEmptyListener {
            //следим за удалением заметки из статьи, если удалена - убираем надпись
            override fun onEmptyEvent() {
                //проверка на наличе заметок
                if(articleActivity.noteExist(articleGuid!!))
                    noteText.visibility = View.VISIBLE
                else
                    noteText.visibility = View.GONE
            }
        })

        articleActivity.setOnDrawerOpenListener(object: OnEmptyListener {
            override fun onEmptyEvent() {
                if(actionMode != null){
                    actionMode!!.finish()
                }

            }
        })

        articleActivity.setOnFontUpdateListener(object: OnEmptyListener{
            override fun onEmptyEvent() {
                textArticle.textSize = getTextSizeSetting(fragmentContext)
            }
        })


        return v
    }


    /**
     * Parses the HTML, then swaps every URLSpan for a ClickableSpan, so a tap runs
     * makeLinkClickable's handler instead of opening a URL.
     */
    private fun setTextViewHTMLClickable(text: TextView, html: String) {
        val sequence: CharSequence
        // FROM_HTML_MODE_LEGACY on API 24 and above matches what the older one-argument call does.
        sequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(html)


        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
    }

    /**
     * Copies the span's range and flags onto the new ClickableSpan, then removes the URLSpan so
     * only the custom handler stays on that text.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                val url = span.url
                // The URL is read as semicolon-separated fields: for "x;5;abc", data is [x, 5,
                // abc], and the activity opens article abc only if 5 equals R.integer.ARTICLE_LINK
                // and the third field is not blank.
                val data = url.split(";").toTypedArray()
                if(data.size > 2) {
                    if(data[1].toInt() == fragmentContext.resources.getInteger(R.integer.ARTICLE_LINK)){
                        if(!data[2].isBlank()){ //если гуид не пустой, то идем на статью по ссылке
                            articleActivity.goToArticle(data[2])
                        }
                    }
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        privateContext = null
    }

    companion object {
        private const val ARTICLE_GUID = "ARTICLE_GUID"
        private const val ARTICLE_SEARCH = "ARTICLE_SEARCH"

        /**
         * Stores the guid and the optional search string in arguments so they survive when the
         * fragment is re-created.
         */
        fun newFragment(guid: String, search: String?): ArticleFragment {
            val NewFrag = ArticleFragment()
            val b = Bundle()
            b.putString(ARTICLE_GUID, guid)
            b.putString(ARTICLE_SEARCH, search)
            NewFrag.arguments = b
            return NewFrag
        }
    }

}
