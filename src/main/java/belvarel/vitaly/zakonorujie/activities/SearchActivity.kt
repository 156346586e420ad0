/*
 * Android screen that runs a typed or spoken query through getSearchResult on a background thread
 * and lists the matches in a RecyclerView, opening ArticleActivity when one is tapped. beginSearch
 * is the central path: it hides the keyboard, shows the progress bar and disables the three
 * buttons and the font menu item, then on the UI thread installs a SearchAdapter or the empty view
 * and turns the controls back on. Font-size changes come from the menu dialog or from a local
 * broadcast, and both rebind the current adapter through updateFontView. A banner and an
 * interstitial ad load in onCreate, and the interstitial may be shown when leaving by back or by
 * the home arrow. A nonblank query is saved when the activity is recreated and run again in
 * onCreate.
 */
package belvarel.vitaly.zakonorujie.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.util.Locale
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.SearchAdapter
import belvarel.vitaly.zakonorujie.classes.SearchClass
import belvarel.vitaly.zakonorujie.listeners.OnSearchClickListener
import belvarel.vitaly.zakonorujie.services.getSearchResult
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt

class SearchActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the speech recognizer's reply.
         */
        const val SPEECH_REQUEST_MODE = 101
    }

    /**
     * Set only when a search returns results; null while the empty view shows, so font updates
     * then do nothing.
     */
    var adapter: SearchAdapter? = null
    private var contentMenu: Menu? = null
    private var dialog: AlertDialog? = null
    /**
     * Holds the hidden state of the font item, because beginSearch can call setMenuOff before
     * onCreateOptionsMenu has supplied contentMenu.
     */
    private var initMenuOff: Boolean = false
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Notifying and then reassigning the same adapter makes the RecyclerView bind every row again,
     * so the rows pick up the new font-size preference.
     */
    fun updateFontView() {
        adapter?.let {
            it.notifyDataSetChanged()
            searchRecycler.adapter = it
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy on the local broadcast manager, for the
     * update_font_receiver action.
     */
    private val updateFontReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The banner is made visible only once an ad has actually loaded.
        adViewSearch.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewSearch.visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        adViewSearch.loadAd(adRequest)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.search_fullscreen)
        // Loads a new interstitial after each one closes, so showAds has a fresh ad next time.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()
        // When the FULL_SCREEN_MODE preference is true, the window is flagged fullscreen.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), this.applicationContext)) {
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setSupportActionBar(main_toolbar)
        // The back arrow and title are applied in a runnable posted to the toolbar, not inline.
        main_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Поиск"
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter(this.applicationContext.getString(R.string.update_font_receiver)))
        searchRecycler.layoutManager = LinearLayoutManager(this.applicationContext)
        // Close returns the screen to its empty state and drops the adapter, then offers the
        // keyboard for a new query.
        closeViewBtn.setOnClickListener {
            editSearch.text.clear()
            searchRecycler.visibility = View.GONE
            searchProgressBar.visibility = View.GONE
            nothingSearch.visibility = View.VISIBLE
            adapter = null

            main_toolbar.post {
                supportActionBar!!.subtitle = ""
            }
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
        }
        voiceViewBtn.setOnClickListener {
            // If no activity can handle the recognizer intent, the exception is caught and the
            // speech_text toast is shown.
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(intent, SPEECH_REQUEST_MODE)
            } catch (e: Exception) {
                val toast = Toast.makeText(this@SearchActivity, getString(R.string.speech_text), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        searchViewBtn.setOnClickListener {
            beginSearch()
        }
        editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Always returns false, so the editor's default action handling still runs; blank
                // text never starts a search.
                if (editSearch.text.toString().isBlank()) return false
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    beginSearch()
                }
                return false
            }
        })
        // Both values come from onSaveInstanceState; the search runs again only when the flag and
        // the text were both saved.
        var searchText: String? = null
        var searchEnable = false
        savedInstanceState?.run {
            searchText = getString(getString(R.string.SEARCH_TEXT))
            searchEnable = getBoolean(getString(R.string.SEARCH_ENABLE), false)
        }
        if (searchEnable && searchText != null) {
            editSearch.setText(searchText)
            beginSearch()
        }
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun showAds() {
        // An interstitial is shown only when one is loaded and isAdsTime allows it.
        if (!mInterstitialAd.isLoaded || !this::mInterstitialAd.isInitialized) return
        if (isAdsTime(applicationContext)) mInterstitialAd.show()
    }

    private fun beginSearch() {
        // Empty or whitespace-only input returns before any UI state changes.
        if (editSearch.text == null) return
        if (editSearch.text.toString().isBlank()) return
        setMenuOff()
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(editSearch.windowToken, 0)
        searchRecycler.visibility = View.GONE
        searchProgressBar.visibility = View.VISIBLE
        nothingSearch.visibility = View.GONE
        // The buttons stay disabled until the result arrives, so no second search can start while
        // one is running.
        searchViewBtn.isEnabled = false
        voiceViewBtn.isEnabled = false
        closeViewBtn.isEnabled = false
        // The query is trimmed and lowercased with Locale.ROOT, so "  Статья 5 " becomes "статья
        // 5" before it goes to getSearchResult and SearchAdapter.
        val search = editSearch.text.toString().trim().toLowerCase(Locale.ROOT)
        // getSearchResult runs off the main thread; the views are updated only inside the uiThread
        // block.
        doAsync {
            val items = getSearchResult(applicationContext, search)
            uiThread {
                if (items.isEmpty()) {
                    searchRecycler.adapter = null
                    searchRecycler.visibility = View.GONE
                    searchProgressBar.visibility = View.GONE
                    nothingSearch.visibility = View.VISIBLE
                } else {
                    adapter = SearchAdapter(items, search, applicationContext, object : OnSearchClickListener {
                        override fun onClick(searchClass: SearchClass, query: String) {
                            startActivity(
                                    Intent(applicationContext, ArticleActivity::class.java)
                                            .putExtra("ARTICLE_GUID", searchClass.guid)
                                            .putExtra("ARTICLE_EXTRA_SEARCH",  query))
                        }
                    })
                    searchRecycler.adapter = adapter
                    searchProgressBar.visibility = View.GONE
                    nothingSearch.visibility = View.GONE
                    searchRecycler.visibility = View.VISIBLE
                }
                // The subtitle shows the edit text as typed, not the trimmed, lowercased query.
                main_toolbar.post {
                    supportActionBar!!.subtitle = "«${editSearch.text}»"
                }
                setMenuOn()
                searchViewBtn.isEnabled = true
                voiceViewBtn.isEnabled = true
                closeViewBtn.isEnabled = true
            }
        }
    }

    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search_font -> {
                // Choice indexes 0 to 2 are stored as 1 to 3 under FONT_SIZE_PREF; for example,
                // picking the large font (index 2) stores 3.
                val items = arrayOf<CharSequence?>(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(items) { dialog, item ->
                    if (item in 0..2) {
                        setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), item + 1, applicationContext)
                        updateFontView()
                    }
                }
                // The dialog is kept in a field so onDestroy can dismiss it.
                dialog = builder.create()
                dialog?.show()
                return true
            }
            // The toolbar home arrow may show an interstitial and then finishes the activity, the
            // same as back.
            android.R.id.home -> {
                showAds()
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            // Only nonblank text is saved, and it is trimmed; lowercasing happens again in
            // beginSearch when the search is restored.
            editSearch.text?.let {
                if (it.toString().isNotBlank()) {
                    putBoolean(getString(R.string.SEARCH_ENABLE), true)
                    val searchText = editSearch.text.toString().trim()
                    putString(getString(R.string.SEARCH_TEXT), searchText)
                }
            }
        }
    }

    /**
     * Called once results or the empty view are showing, so the font choice can be used again.
     */
    fun setMenuOn() {
        initMenuOff = false
        contentMenu?.findItem(R.id.action_search_font)?.isVisible = true
    }

    private fun setMenuOff() {
        initMenuOff = true
        contentMenu?.findItem(R.id.action_search_font)?.isVisible = false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        contentMenu = menu
        // Applies the hidden state again if a search was in progress before the menu existed.
        if (initMenuOff) setMenuOff()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SPEECH_REQUEST_MODE && resultCode == Activity.RESULT_OK) {
            try {
                // Takes the first recognition result. A null list gives "", which beginSearch
                // ignores as blank; null data or an empty list throws and shows the speech_error
                // toast.
                val hcResults = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val queryString = if (hcResults == null) "" else hcResults[0]
                queryString?.let {
                    editSearch.setText(it)
                    beginSearch()
                }
            } catch (ex: Exception) {
                val toast = Toast.makeText(this, getString(R.string.speech_error), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open font dialog and unregisters the receiver that onCreate registered.
        dialog?.dismiss()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(editSearch.windowToken, 0)
    }
}
