/*
 * Shows the user's saved notes in a list with a text filter, an add button, per-note delete,
 * delete-all and a font-size choice, plus a banner ad and an interstitial ad. onCreate sets up the
 * ads, toolbar, two local broadcast receivers, the search field and the add button, restores the
 * search state, then calls beginLoad, which builds the NoteAdapter only when storage holds notes.
 * updateAdapter re-reads every note and swaps it into the adapter, filtered when the search field
 * has text, and each list change ends in checkNothingVisible, which shows either the list or the
 * empty view. The blockClick flag is set on a tap and cleared after a resource delay or in
 * onResume, so repeated taps cannot open the same dialog twice. The search panel and icon state
 * survive recreation through the saved Bundle and two init flags, which checkSearchPanel and
 * onCreateOptionsMenu read later.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_note.*

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.NoteAdapter
import belvarel.vitaly.zakonorujie.classes.FloatingActionButtonBehavior
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.listeners.OnNoteClickListener
import belvarel.vitaly.zakonorujie.services.deleteAllNotes
import belvarel.vitaly.zakonorujie.services.deleteNote
import belvarel.vitaly.zakonorujie.services.getAllNotes
import belvarel.vitaly.zakonorujie.services.getArticleTextNum
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.widgets.NoteDialog

class NoteActivity : AppCompatActivity() {
    /**
     * Stays null until beginLoad finds at least one note, so most list paths either guard on it or
     * use safe calls.
     */
    private var adapter: NoteAdapter? = null
    /**
     * Assigned in onCreateOptionsMenu. setSearchIconOn and setSearchIconOff dereference it with
     * !!, so they must not run before the menu exists.
     */
    private var contentMenu: Menu? = null
    /**
     * Set from the restored state in onCreate and read by checkSearchPanel to reopen the search
     * panel.
     */
    private var initSearchPanelOpen: Boolean = false
    /**
     * Set from the restored state and applied in onCreateOptionsMenu, because the menu does not
     * exist yet when onCreate runs.
     */
    private var initSearchIconOff: Boolean = false
    /**
     * Holds the last AlertDialog built here, so onDestroy can dismiss it.
     */
    var dialog: AlertDialog? = null

    lateinit var mInterstitialAd: InterstitialAd

    var blockClick: Boolean = false //блок нажатия - true (блокирует) и false (нет)

    /**
     * The default of true lets a bare blockClickable() call lock taps.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Clears the lock BLOCK_DEFAULT_DELAY milliseconds later on a Handler bound to the calling
     * thread's looper. Taps guarded by blockClick are dropped until then.
     */
    fun unBlock() {
        Handler().postDelayed({
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    //обновляет все у FontReceiver
    private val updateFontReceiver = object : BroadcastReceiver() {
        // Fires for the update_font_receiver action registered in onCreate.
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Setting the same adapter again makes the RecyclerView discard its current rows and bind them
     * anew, so a changed font size shows on every row. Does nothing while there is no adapter.
     */
    private fun updateFontView() {
        adapter?.let {
            it.notifyDataSetChanged()
            myNoteRecycler.setAdapter(it)
        }
    }

    //обновляет все у NoteReceiver
    private val updateNoteReceiver = object : BroadcastReceiver() {
        // Fires for the update_note_receiver action and reloads the list from storage.
        override fun onReceive(context: Context, intent: Intent) {
            updateAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)

        //настройки для рекламы
        adViewNote.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewNote.visibility = View.VISIBLE
            }
        })
        val adRequest = AdRequest.Builder().build()
        adViewNote.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.note_fullscreen)
        // Loads a new interstitial as soon as one is closed, so the next back navigation can have
        // one ready.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial() //запрос новой рекламы

        // Full-screen mode comes from a shared preference and is applied each time the activity is
        // created.
        val isFull = getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)
        if (isFull) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setSupportActionBar(search_toolbar)
        // Deferred with post until the toolbar is processed. supportActionBar is non-null here
        // because setSupportActionBar has just run.
        search_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Мои заметки"
        }

        //регистрация приемника для обновления размера шрифта
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateFontReceiver,
            IntentFilter(applicationContext.getString(R.string.update_font_receiver))
        )

        //регистрация приемника для обновления списка заметки
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateNoteReceiver,
            IntentFilter(applicationContext.getString(R.string.update_note_receiver))
        )

        myNoteRecycler.setHasFixedSize(true)
        myNoteRecycler.layoutManager = LinearLayoutManager(this.applicationContext)

        // Each edit re-filters by the trimmed text. Before an adapter exists (no notes) typing
        // changes nothing.
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (adapter == null) return
                filterLoad(searchText.text.toString().trim())
            }
        })

        // When the field has text, the first tap only clears it. A tap on an empty field closes
        // the panel, hides the keyboard and brings the search icon back.
        clearButton.setOnClickListener {
            if (!searchText.text.toString().isBlank()) {
                searchText.text.clear()
            } else {
                searchLayout.visibility = View.GONE
                searchText.text.clear()

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(searchText.windowToken, 0)
                setSearchIconOn()
            }
        }

        // Must run after setContentView, since it edits the button's CoordinatorLayout params.
        setBehavior()

        // A new note is marked global. When the dialog reports an addition, updateAdapter reloads
        // the list, and it creates the adapter through beginLoad if there was none.
        addFloatButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            val note = NoteClass()
            note.isGlobal = true
            val dialog = NoteDialog.newDialog(note)
            dialog.show(supportFragmentManager, "ADD_NOTE_DIALOG_TAG")
            dialog.setOnNoteAddListener(object : OnEmptyListener {
                override fun onEmptyEvent() {
                    updateAdapter()
                }
            })
            unBlock()
        }

        // These values are present only when onSaveInstanceState saw the search panel open.
        var isCheckSearch = false
        var textSearch: String? = null
        savedInstanceState?.let {
            textSearch = it.getString(getString(R.string.SEARCH_TEXT))
            isCheckSearch = it.getBoolean(getString(R.string.SEARCH_ENABLE), false)
        }

        if (isCheckSearch && textSearch != null) {
            initSearchIconOff = true
            initSearchPanelOpen = true
            // The text watcher fired by setText returns early because adapter is still null at
            // this point.
            searchText.setText(textSearch)
        }

        beginLoad()
    }

    //запрос новых реклам
    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    //показывает рекламу
    private fun showAds() {
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext))
                mInterstitialAd.show()
        }
    }

    //обновление адаптера
    fun updateAdapter() {
        if (adapter == null) {
            beginLoad()
        }

        if (searchText.text.toString().isBlank()) {
            adapter?.swap(getAllNotes(this@NoteActivity.applicationContext))
        } else {
            adapter?.swapFilter(
                getAllNotes(this@NoteActivity.applicationContext),
                searchText.text.toString().trim()
            )
        }

        // The count from getItemCountNoEmpty decides between the list and the empty view.
        adapter?.let {
            checkNothingVisible(it.getItemCountNoEmpty())
        }
    }

    //устанавливает поведение у fAb
    private fun setBehavior() {
        // Installs FloatingActionButtonBehavior on the add button. requestLayout makes the
        // CoordinatorLayout use the new params.
        val params = addFloatButton.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = FloatingActionButtonBehavior(this@NoteActivity.applicationContext, null)
        addFloatButton.requestLayout()
    }

    /**
     * Called only from onCreate and from updateAdapter when adapter is null, so the empty branch
     * always runs with no adapter. It detaches the list and shows the empty view.
     */
    private fun beginLoad() {
        val noteData = getAllNotes(this@NoteActivity.applicationContext)

        if (noteData.isEmpty()) {
            myNoteRecycler.adapter = null
            checkNothingVisible(0)
        } else {
            // NOTE items open an edit dialog after loading textNum for their guid. HEAD items open
            // ArticleActivity with the guid as ARTICLE_GUID. Any other type only locks and unlocks
            // taps.
            adapter = NoteAdapter(object : OnNoteClickListener {
                override fun onClick(noteClass: NoteClass) {
                    if (blockClick) return
                    blockClickable()

                    if (noteClass.type == NoteTypeEnum.NOTE) {
                        noteClass.textNum =
                            getArticleTextNum(applicationContext, noteClass.guid)
                        val dialog = NoteDialog.newDialog(noteClass)
                        dialog.show(supportFragmentManager, "NOTE_DIALOG_TAG")
                        dialog.setOnNoteUpdateListener(object : OnEmptyListener {
                            override fun onEmptyEvent() {
                                updateAdapter()
                            }
                        })
                    } else if (noteClass.type == NoteTypeEnum.HEAD) {
                        startActivity(
                            Intent(applicationContext, ArticleActivity::class.java).putExtra(
                                "ARTICLE_GUID", noteClass.guid
                            )
                        )
                    }

                    unBlock()
                }
            }, applicationContext, noteData.toMutableList())

            // Asks for confirmation first. After a successful delete by id, the list is reloaded
            // before the toast, so the empty view can appear right away.
            adapter?.setOnDeleteClickListener(object : OnNoteClickListener {
                override fun onClick(noteClass: NoteClass) {
                    if (blockClick) return
                    blockClickable()

                    val builder =
                        AlertDialog.Builder(this@NoteActivity, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Удалить заметку?");
                    builder.setPositiveButton("Да") { _, _ ->
                        val id = noteClass.id
                        if (deleteNote(applicationContext, id)) {
                            updateAdapter()
                            val toast = Toast.makeText(
                                this@NoteActivity,
                                "Заметка удалена",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        } else {
                            val toast = Toast.makeText(
                                this@NoteActivity,
                                "Ошибка при удалении заметки!",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                    builder.setNegativeButton("Нет", null)
                    val dialog = builder.create()
                    // Kept on the activity so onDestroy can dismiss it if it is still showing.
                    this@NoteActivity.dialog = dialog
                    dialog?.show()

                    unBlock()
                }
            })

            // Each new adapter gets this delete listener before it is attached.
            myNoteRecycler.setAdapter(adapter)

            adapter?.let {
                checkNothingVisible(it.getItemCountNoEmpty())
            }
        }

        // Runs in both branches, so a restored search panel reopens even when there are no notes.
        checkSearchPanel()
    }

    /**
     * Reached only through the text watcher, which returns early when adapter is null, so the !!
     * here does not see null.
     */
    private fun filterLoad(query: String = "") {
        adapter!!.filterData(query)

        adapter?.let {
            checkNothingVisible(it.getItemCountNoEmpty())
        }
    }

    //скрывает все, если нет записей
    private fun checkNothingVisible(size: Int) {
        if (size == 0) {
            myNoteRecycler.visibility = View.GONE
            myNothingNote.visibility = View.VISIBLE
        } else {
            myNothingNote.visibility = View.GONE
            myNoteRecycler.visibility = View.VISIBLE
        }

        if (addFloatButton.visibility == View.INVISIBLE) {
            addFloatButton.show()
        }
    }

    /**
     * Opens the panel for a restored state or for non-blank text. It never closes the panel.
     */
    private fun checkSearchPanel() {
        if (initSearchPanelOpen || (searchText.text != null && !searchText.text.toString()
                .isBlank())
        ) {
            searchLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Needs contentMenu, so it only works after onCreateOptionsMenu.
     */
    private fun setSearchIconOn() {
        val search_menu_note = contentMenu!!.findItem(R.id.action_search_note)
        search_menu_note.isVisible = true
    }

    /**
     * Needs contentMenu in the same way as setSearchIconOn.
     */
    private fun setSearchIconOff() {
        val search_menu_note = contentMenu!!.findItem(R.id.action_search_note)
        search_menu_note.isVisible = false
    }

    //заполнение меню содержимым
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_menu, menu)
        this.contentMenu = menu
        if (initSearchIconOff) {
            setSearchIconOff()
        }
        return true
    }

    /**
     * May show an interstitial before the normal back handling closes the screen.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    //обеспечивает действия на нажатие кнопок меню
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow gets the same ad chance as back, then finishes the activity.
            android.R.id.home -> {
                showAds()
                finish()
                true
            }
            R.id.action_delete_note -> {
                // The condition amounts to adapter being non-null with a non-zero
                // getOriginalItemCountNoEmpty, so delete-all is still offered when the current
                // filter hides every row.
                if (adapter != null && (adapter == null || adapter!!.getOriginalItemCountNoEmpty()!=0)) {
                    val builder =
                        AlertDialog.Builder(this@NoteActivity, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Удалить все заметки?");
                    // After a successful delete-all, updateAdapter swaps in the now-empty data and
                    // the empty view is shown.
                    builder.setPositiveButton("Да", DialogInterface.OnClickListener { _, _ ->
                        if (deleteAllNotes(applicationContext)) {
                            updateAdapter()
                            val toast = Toast.makeText(
                                this@NoteActivity,
                                "Заметки удалены", Toast.LENGTH_SHORT
                            )
                            toast.show()

                        } else {
                            val toast = Toast.makeText(
                                this@NoteActivity,
                                "Ошибка при удалении заметок!",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    })
                    builder.setNegativeButton("Нет", null)
                    val dialog = builder.create()
                    this@NoteActivity.dialog = dialog
                    dialog?.show()
                } else {
                    val toast = Toast.makeText(this@NoteActivity, "Заметок нет", Toast.LENGTH_SHORT)
                    toast.show()
                }
                true
            }
            // The three choices map list positions 0..2 to the stored values 1..3. For example,
            // the large font at position 2 is saved as 3, then updateFontView rebinds the rows.
            R.id.action_font_note -> {
                if (blockClick) return true
                blockClickable()

                val names = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )

                val builder =
                    AlertDialog.Builder(this@NoteActivity, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Выберите размер");

                builder.setItems(names) { _, which ->
                    if (which in 0..2) {
                        setSharedPrefInt(
                            getString(R.string.FONT_SIZE_PREF),
                            which + 1,
                            applicationContext
                        )
                        updateFontView()
                    }
                }
                val dialog = builder.create()
                this@NoteActivity.dialog = dialog
                dialog?.show()

                unBlock()
                true
            }
            // Hides the menu icon while the panel is open. The keyboard opens only if the field
            // actually took focus.
            R.id.action_search_note -> {
                setSearchIconOff()
                searchLayout.visibility = View.VISIBLE
                if (searchText.requestFocus()) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Search state is saved only while the panel is visible, with the text trimmed. onCreate reads
     * it back under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (searchLayout.visibility == View.VISIBLE) {
            outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            outState.putString(
                getString(R.string.SEARCH_TEXT),
                searchText.text.toString().trim()
            )
        }
    }

    /**
     * Unregisters both receivers, dismisses the last dialog and hides the keyboard, so none of
     * them outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNoteReceiver)
        dialog?.dismiss()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchText.windowToken, 0)
    }

    /**
     * Returning to this screen, for example from ArticleActivity, unlocks taps even if an earlier
     * unlock is still pending.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }
}
