/*
 * Shows a table-of-contents list in a RecyclerView that is narrowed by a search query and by at
 * most one chapter, part or global-part filter, and opens an article screen when a non-chapter
 * entry is tapped. onCreate loads the list once through beginLoad. It then re-applies a filter
 * from the saved instance state or, failing that, from shared preferences, always with noSave so
 * that restoring never rewrites storage. idFilter and contentFilter are shared state that every
 * filtering call passes along with the current trimmed search text, so search and filter always
 * combine. A local broadcast triggers a font refresh, and menu creation reads flags set during
 * restore to decide whether the search icon starts hidden.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_content.*

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.ContentAdapter
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.enums.ContentEnum
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.listeners.OnContentClickListener
import belvarel.vitaly.zakonorujie.listeners.OnFilterClickListener
import belvarel.vitaly.zakonorujie.services.getContents
import belvarel.vitaly.zakonorujie.services.getFilterName
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getSharedPrefInt
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.widgets.FilterDialog

class ContentActivity : AppCompatActivity() {

	//class members
    private var adapter: ContentAdapter? = null
    /**
     * Set in onCreateOptionsMenu; setSearchIconOn and setSearchIconOff dereference it with !!, so
     * they may only run once the menu exists.
     */
    private var contentMenu: Menu? = null
    /**
     * Only the font-size dialog is kept here, so that onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /**
     * The pair 0 and NO_FILTER means no filter in instance state, while shared preferences mark
     * the same case with -1.
     */
    private var idFilter: Int = 0
    private var contentFilter: ContentFilterEnum = ContentFilterEnum.NO_FILTER

    /**
     * Both flags are set while onCreate restores a visible search panel; contentMenu is still null
     * at that point, so onCreateOptionsMenu applies initSearchIconOff later.
     */
    private var initSearchIconOff: Boolean = false
    private var initSearchPanelOpen: Boolean = false

	//update font handler
    private val updateFontReceiver = object: BroadcastReceiver() {
        // Fires for the local broadcast registered in onCreate under the update_font_receiver
        // action string.
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

	//updating font
    fun updateFontView() {
        // Notifying and then reassigning the same adapter makes the RecyclerView bind its rows
        // again, so they can pick up the new setting; the filter label is resized directly below.
        adapter?.let {
            it.notifyDataSetChanged()
            contentRecycler.adapter = it
        }
        contentFilterText.textSize = getTextSizeSetting(applicationContext)
    }

	//create activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)

		//FULL SCREEN: NO STATUS BAR
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            // Passing FLAG_FULLSCREEN as both value and mask turns on only that flag, which hides
            // the status bar.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

		//toolbar settings
        setSupportActionBar(search_toolbar)
        // post runs this on a later pass of the UI thread's queue, after setSupportActionBar has
        // installed the toolbar, so supportActionBar!! is set.
        search_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Оглавление"
        }

		//register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver,
            IntentFilter(applicationContext.getString(R.string.update_font_receiver)))

		//font size and list settings
        val fontSize: Float = getTextSizeSetting(applicationContext)
        contentFilterText.textSize = fontSize
        contentRecycler.setHasFixedSize(true)
        contentRecycler.layoutManager = LinearLayoutManager(applicationContext)

		//searchText handler
        searchText.addTextChangedListener(object : TextWatcher {
            // The null guard covers the setText during restore, which fires before beginLoad
            // creates the adapter, and it also covers an empty content list, where no adapter is
            // ever created.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (adapter == null)
                    return
                filterLoad(searchText.text.toString().trim())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

		//buttons cancel-clear handler
        clearButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // A first press on non-blank text only clears it, which re-filters through the
                // watcher. A press on an empty field hides the panel and the keyboard and brings
                // back the menu search icon.
                if (searchText.text.toString().isNotBlank()) {
                    searchText.text.clear()
                } else {
                    searchLayout.visibility = View.GONE
                    searchText.text.clear()
                    val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(searchText.windowToken, 0)
                    setSearchIconOn()
                }
            }
        })

		//buttons remove filter handler
        removeFilterButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                removeFilter()
            }
        })

		//open filter handler
        contentFilterPanel.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                openFilter(contentFilter)
            }
        })

		//restore instance state
        var initSearchText: String? = null
        var initSearchEnable = false
        // These keys match the ones written in onSaveInstanceState; SEARCH_TEXT and SEARCH_ENABLE
        // are present only if the search panel was visible.
        savedInstanceState?.let {
            initSearchText  = it.getString(getString(R.string.SEARCH_TEXT))
            initSearchEnable = it.getBoolean(getString(R.string.SEARCH_ENABLE), false)
            contentFilter = it.getSerializable(getString(R.string.FILTER_ENUM)) as ContentFilterEnum
            idFilter = it.getInt(getString(R.string.FILTER_ID))
        }
        // Putting the text into searchText before beginLoad lets checkSearchPanel find it and open
        // the panel.
        if (initSearchEnable && initSearchText != null) {
            initSearchIconOff = true
            initSearchPanelOpen = true
            searchText.setText(initSearchText)
        }

		//first list loading
        beginLoad()

		//apply filter by save
        if (idFilter != 0 && contentFilter != ContentFilterEnum.NO_FILTER) {
            setFilter(idFilter, contentFilter,
                getFilterName(applicationContext, idFilter, contentFilter), true)
        } else {
            val initIdFilter: Int =  getSharedPrefInt(getString(R.string.ID_FILTER_PREF), applicationContext)
            if (initIdFilter != -1) {

                // Example: stored tag 2 with stored id 15 restores PART with id 15; if either
                // stored value is -1, nothing is restored.
                val localPrefContentFilter: Int = getSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), applicationContext)
                if (localPrefContentFilter != -1) {

					// Reads back the tag written by saveFilter through enumTag, so this mapping
					// and enumTag must agree. Any unknown tag falls back to NO_FILTER.
					contentFilter = when (localPrefContentFilter) {
						1 -> ContentFilterEnum.CHAPTER
						2 -> ContentFilterEnum.PART
						3 -> ContentFilterEnum.GLOBAL_PART
						else -> ContentFilterEnum.NO_FILTER
					}
					idFilter = initIdFilter
					setFilter(idFilter, contentFilter, getFilterName(applicationContext, idFilter, contentFilter), true)
				}
            }
        }
    }

	//filter dialog
    private fun openFilter(localContentFilter: ContentFilterEnum) {
        // The dialog title is the enum's filterTag. Picking id 0 clears the filter, and any other
        // id replaces it with a filter of this dialog's type, which is then saved.
        val dialog: FilterDialog = FilterDialog.newDialog(localContentFilter.filterTag, localContentFilter)
        dialog.show(getSupportFragmentManager(), "FILTER_TAG")
        dialog.setOnFilterClickListener(object: OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                if (filterClass.id == 0) {
                    removeFilter()
                } else {
                    contentFilter = localContentFilter
                    setFilter(filterClass.id, contentFilter, filterClass.name)
                }
            }
        })
    }

	//fast article dialog
    private fun fastArticle(){
        // The chosen entry's smallName, not a guid field, is sent as ARTICLE_GUID.
        val dialog: FilterDialog = FilterDialog.newDialog("Выберите номер статьи", ContentFilterEnum.NO_FILTER, true)
        dialog.show(getSupportFragmentManager(), "FAST_ARTICLE_TAG")
        dialog.setOnFilterClickListener(object: OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                startActivity(Intent(applicationContext, ArticleActivity::class.java).putExtra("ARTICLE_GUID", filterClass.smallName))
            }
        })
    }

	//set filter, highlight, save or no, load
    private fun setFilter(ids: Int, type: ContentFilterEnum, filterName: String, noSave: Boolean = false) {
        // The state is stored before the adapter check, so with an empty list the screen is not
        // updated, but the values are still saved unless noSave is true.
        contentFilter = type
        idFilter = ids
        adapter?.let {
            it.filterData(searchText.text.toString().trim(), contentFilter, idFilter)
            contentFilterText.text = filterName
            contentFilterPanel.visibility = View.VISIBLE
            checkNothingVisible(it.getItemCount())
        }
        if (!noSave) saveFilter()
    }

	//filter save
    private fun saveFilter() {
        // contentFilter is stored as its enumTag, which the when block in onCreate maps back into
        // an enum.
        setSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), contentFilter.enumTag, applicationContext)
        setSharedPrefInt(getString(R.string.ID_FILTER_PREF), idFilter, applicationContext)
    }

	//filter remove, save, update
    private fun removeFilter() {
        // Writing -1 to both preferences below makes onCreate's -1 checks skip restoring on the
        // next launch.
        idFilter = 0
        contentFilter = ContentFilterEnum.NO_FILTER
        adapter?.let {
            it.filterData(searchText.text.toString().trim(), contentFilter, idFilter)
            contentFilterPanel.visibility = View.GONE
            checkNothingVisible(it.getItemCount())
        }
		setSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), -1, applicationContext)
		setSharedPrefInt(getString(R.string.ID_FILTER_PREF), -1, applicationContext)
    }

	//1-st loading content
    private fun beginLoad() {
        // An empty list leaves adapter null, so the search watcher and setFilter do nothing and
        // only the nothing panel shows.
        val contentList: List<ContentClass> = getContents(applicationContext)
        if (contentList.isEmpty()) {
            contentRecycler.adapter = null
            checkNothingVisible(0)
        } else {
            val listener = object : OnContentClickListener {
                override fun onClick(contentClass: ContentClass) {
                    // Tapping a chapter filters the list to that chapter and saves the filter,
                    // since noSave defaults to false; any other entry opens ArticleActivity with
                    // its guid.
                    if (contentClass.type == ContentEnum.CHAPTER) {
                        setFilter(contentClass.id, ContentFilterEnum.CHAPTER, getFilterName(applicationContext, contentClass.id, ContentFilterEnum.CHAPTER))
                    } else {
                        startActivity(Intent(applicationContext, ArticleActivity::class.java).putExtra("ARTICLE_GUID", contentClass.guid))
                    }
                }
            }
            adapter = ContentAdapter(listener, applicationContext, contentList.toMutableList())
            contentRecycler.adapter = adapter
            adapter?.let{
                checkNothingVisible(it.getItemCount())
            }
        }
        checkSearchPanel()
    }

	//open panel search
    private fun checkSearchPanel() {
        // The panel opens if restore flagged it or if searchText holds any non-blank text; blank
        // text alone leaves it hidden.
        if (initSearchPanelOpen || (searchText.text != null && searchText.text.toString().isNotBlank())){
            searchLayout.visibility = View.VISIBLE
        }
    }

	//apply search filter
    private fun filterLoad(query: String = "") {
        // The only caller, the text watcher, checks adapter for null first, so the !! holds.
        adapter!!.filterData(query, contentFilter, idFilter)
        adapter?.let{
            checkNothingVisible(it.getItemCount())
        }
    }

	//check nothing visible
    private fun checkNothingVisible(size: Int) {
        // Exactly one of the list and nothingPanel is visible after each call.
        if (size == 0) {
            contentRecycler.visibility = View.GONE
            nothingPanel.visibility = View.VISIBLE
        } else {
            nothingPanel.visibility = View.GONE
            contentRecycler.visibility = View.VISIBLE
        }
    }

	//search icon unhidden
    private fun setSearchIconOn() {
        val itemSearch: MenuItem = contentMenu!!.findItem(R.id.action_search_content)
        itemSearch.setVisible(true)
    }

	//search icon hidden
    private fun setSearchIconOff() {
        val itemSearch: MenuItem = contentMenu!!.findItem(R.id.action_search_content)
        itemSearch.setVisible(false)
    }


	//create overflow menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.content_menu, menu)
        contentMenu = menu
        // Example: after recreation with the search panel open, the icon stays hidden, as it does
        // after action_search_content.
        if (initSearchIconOff) {
            setSearchIconOff()
        }
        return true
    }

	//select overflow menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_fast_article -> {
                fastArticle()
                true
            }
            R.id.action_filter_chapters -> {
                openFilter(ContentFilterEnum.CHAPTER)
                true
            }
            R.id.action_filter_parts -> {
                openFilter(ContentFilterEnum.PART)
                true
            }
            R.id.action_filter_global_parts -> {
                openFilter(ContentFilterEnum.GLOBAL_PART)
                true
            }
            R.id.action_font_content -> {
                val fontArray: Array<String> = arrayOf(getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font))
                val builder: AlertDialog.Builder  = AlertDialog.Builder(this@ContentActivity, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // Item index i from 0 to 2 is stored as i + 1; picking the medium font, index 1,
                // stores 2. This screen then refreshes directly instead of through the broadcast.
                builder.setItems(fontArray, DialogInterface.OnClickListener() {
                        di: DialogInterface?,
                        i: Int ->
                    if (i in 0..2) {
						setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), i + 1, applicationContext)
						updateFontView()
                    }
                })
                dialog = builder.create()
                dialog?.show()
                true
            }
            R.id.action_search_content -> {
                // Opening search hides its own icon, and the clear button's second press brings it
                // back.
                setSearchIconOff()
                searchLayout.visibility = View.VISIBLE
                // The keyboard is requested only if searchText actually took focus.
                if (searchText.requestFocus()) {
                    val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

	//save instance state
    override fun onSaveInstanceState(outState: Bundle) {
       super.onSaveInstanceState(outState)
       // Search text is saved trimmed and only while the panel is visible. The filter pair is
       // always saved; the pair 0 and NO_FILTER fails the restore check in onCreate, which then
       // falls back to preferences.
       if (searchLayout.visibility == View.VISIBLE) {
           outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
           outState.putString(getString(R.string.SEARCH_TEXT), searchText.text.toString().trim())
       }
       outState.putInt(getString(R.string.FILTER_ID), idFilter)
       outState.putSerializable(getString(R.string.FILTER_ENUM), contentFilter)
    }

	//destroy handler
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; the dialog dismissal and keyboard hiding below
        // follow it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        if (dialog != null) dialog?.dismiss()
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchText.windowToken, 0);
    }
}
