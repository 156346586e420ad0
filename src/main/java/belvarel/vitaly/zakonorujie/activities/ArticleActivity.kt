/*
 * Pages through every article in a ViewPager, one ArticleFragment per article. Around the pager it
 * shows the chapter header, a notes drawer, and menu actions for favorites, font size, sharing,
 * error reports and jumping by number, plus banner and interstitial ads. onCreate loads the
 * article, chapter, favorite and note lists before building the pager, because page indexes are
 * indexes into articleClasses. Each page selection then runs loadHeader, setMenu and
 * setNoteAdapter and records the guid in the back stack and the global history. The global history
 * is changed on background threads under the activity's lock and saved in onPause. Other
 * components register listeners for note, drawer and font events.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_article.*
import org.jetbrains.anko.doAsync
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.ArticleNoteAdapter
import belvarel.vitaly.zakonorujie.classes.ArticleShortClass
import belvarel.vitaly.zakonorujie.classes.ChapterShortClass
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.fragments.ArticleFragment
import belvarel.vitaly.zakonorujie.listeners.CompositeEmptyListeners
import belvarel.vitaly.zakonorujie.listeners.OnEmptyListener
import belvarel.vitaly.zakonorujie.listeners.OnFilterClickListener
import belvarel.vitaly.zakonorujie.services.addFavorite
import belvarel.vitaly.zakonorujie.services.checkOldHistory
import belvarel.vitaly.zakonorujie.services.getAllFavoriteArticles
import belvarel.vitaly.zakonorujie.services.getArticleData
import belvarel.vitaly.zakonorujie.services.getArticleGuidsWithNote
import belvarel.vitaly.zakonorujie.services.getNotesByArticleGuid
import belvarel.vitaly.zakonorujie.services.getShortArticles
import belvarel.vitaly.zakonorujie.services.getShortChapters
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getSharedPrefInt
import belvarel.vitaly.zakonorujie.services.getSharedPrefString
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.removeFavorite
import belvarel.vitaly.zakonorujie.services.articleActivityReference
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.services.setSharedPrefString
import belvarel.vitaly.zakonorujie.services.stripHTML
import belvarel.vitaly.zakonorujie.widgets.FilterDialog

class ArticleActivity : AppCompatActivity() {

    /**
     * Index in articleClasses of the article named by the ARTICLE_GUID extra. It stays 0 when the
     * extra is blank, and onCreate uses it only when there is no saved state.
     */
    private var articlePosition: Int = 0
    /**
     * Chapter id currently shown in the toolbar. loadHeader rewrites the title only when the next
     * article's chapter differs from it. The initial 0 counts as "already shown" for chapter id 0.
     */
    private var currentChapterId: Int = 0

    /**
     * Favorite state currently drawn on the menu icon, starting as not-favorite. setMenu compares
     * against it so it swaps the icon and title only when the state actually changes.
     */
    private var currentFavorite: Boolean = false
    /**
     * Font-size dialog from onOptionsItemSelected, kept so onDestroy can dismiss it.
     */
    internal var dialog: AlertDialog? = null

    companion object {
        /**
         * Intent extra keys. The first holds the guid of the article to open first. The second
         * holds search text that is handed to every ArticleFragment the pager creates.
         */
        const val ARTICLE_GUID = "ARTICLE_GUID"
        const val ARTICLE_EXTRA_SEARCH = "ARTICLE_EXTRA_SEARCH"
    }

    /**
     * Set in onCreateOptionsMenu. setMenu does nothing while it is null, so a page selected before
     * the menu exists gets its icon when the menu is created.
     */
    private var contentMenu: Menu? = null

    internal var adapter: ArticleNoteAdapter? = null

    /**
     * Click-blocking flag. It is set through blockClickable, and cleared by onResume and, after a
     * delay, by unBlock.
     */
    internal var blockClick = false

    internal lateinit var mInterstitialAd: InterstitialAd

    private var sendSearch: String? = null

    internal fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Favorite articles, reloaded from storage after each toggle. The current page is a favorite
     * when any entry has its guid.
     */
    private var articleFavoriteGuids: List<ArticleShortClass> = mutableListOf()

    /**
     * All articles in pager order. Page position N shows articleClasses[N], so every
     * position-based lookup in this class indexes this list.
     */
    internal var articleClasses: List<ArticleShortClass> = mutableListOf()

    internal fun unBlock() {
        // Clears the block after the BLOCK_DEFAULT_DELAY resource value in milliseconds, posted on
        // a Handler bound to the calling thread's looper.
        Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    private var chapters: List<ChapterShortClass> = mutableListOf()

    /**
     * Guids returned by getArticleGuidsWithNote. noteExist checks membership, and updateAdapter
     * reloads the list after notes change.
     */
    private var noteGuids: List<String> = mutableListOf()

    /**
     * Back stack of viewed guids, newest at index 0 and capped at 100 entries. It survives
     * recreation through onSaveInstanceState.
     */
    private var articleHistory = mutableListOf<String>()

    /**
     * Persistent view history loaded from and saved to shared preferences. setGlobalHistory and
     * saveGlobalHistory touch it only while holding the activity's monitor.
     */
    private var articleGlobalHistory = mutableListOf<HistoryClass>()

    private var sendGuid: String = ""

    /**
     * Fired by updateAdapter after the note list is reloaded.
     */
    private var adapterListeners = CompositeEmptyListeners()

    /**
     * Fired only when the notes drawer finishes opening.
     */
    private var drawerListeners = CompositeEmptyListeners()

    /**
     * Fired by updateFontView after the user picks a font size.
     */
    private var fontUpdateListeners = CompositeEmptyListeners()

    fun setOnAdapterChangeListener(value: OnEmptyListener) = adapterListeners.registerListener(value)

    fun setOnDrawerOpenListener(value: OnEmptyListener) = drawerListeners.registerListener(value)

    fun setOnFontUpdateListener(value: OnEmptyListener) = fontUpdateListeners.registerListener(value)

    /**
     * When true, Back walks articleHistory before leaving the activity.
     */
    private var isBackArticle = true

    /**
     * Size cap for the global history. It is read from preferences in onCreate, and a stored value
     * of 0 or less falls back to 100.
     */
    private var articleHistoryCount = 100

    fun noteExist(articleGuid: String): Boolean = noteGuids.contains(articleGuid)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)

        // The banner stays at its layout visibility until an ad has loaded, and is then made
        // visible.
        adViewArticle.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewArticle.visibility = View.VISIBLE
            }
        }

        val adRequest = AdRequest.Builder().build()
        adViewArticle.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.article_fullscreen)
        mInterstitialAd.adListener = object : AdListener() {
            // Loads a new interstitial once one is closed, so the next showAds call has a fresh ad
            // ready.
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        val requestFullscreen = getString(R.string.FULL_SCREEN_MODE)
        if (getSharedPrefBoolean(requestFullscreen, applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // These lists are loaded synchronously before the pager and its callbacks exist, since
        // both index into articleClasses and chapters.
        articleClasses = getShortArticles(applicationContext)
        chapters = getShortChapters(applicationContext)
        articleFavoriteGuids = getAllFavoriteArticles(applicationContext)
        noteGuids = getArticleGuidsWithNote(applicationContext)

        sendGuid = intent.getStringExtra(ARTICLE_GUID)
        sendSearch = intent.getStringExtra(ARTICLE_EXTRA_SEARCH)

        // A blank guid leaves articlePosition at 0. Otherwise the first article with that guid is
        // selected, so the guid is expected to be in the list.
        if (!sendGuid.isBlank()) {
            val selectedArticle = articleClasses.first { it.guid == sendGuid }
            articlePosition = articleClasses.indexOf(selectedArticle)
        }

        isBackArticle = getSharedPrefBoolean(applicationContext.getString(R.string.BACK_VIEW_MODE), applicationContext)

        loadGlobalHistory()

        val settingHistoryCount = applicationContext.getString(R.string.HISTORY_SIZE_PREF)
        val historyPref = getSharedPrefInt(settingHistoryCount, applicationContext)
        // Example: a preference of 0 gives 100, and a preference of 50 gives 50.
        articleHistoryCount = if (historyPref <= 0) 100 else historyPref

        setSupportActionBar(articleToolbar)

        // Posted so the home indicator is set on a later pass of the main loop, after
        // setSupportActionBar has installed the toolbar.
        articleToolbar.post {
            // Сделать кнопку Назад на toolbar
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        noteRecycler.layoutManager = LinearLayoutManager(applicationContext)

        // The page count is fixed at the article count at this moment. Later changes to
        // articleClasses do not change the number of pages.
        articlePager.adapter = ArticlePagerAdapter(supportFragmentManager, articleClasses.size)
        // Keeps the tab indicator in step with swipes. onTabSelectedListener handles the opposite
        // direction, from tab to pager.
        articlePager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(articleTab))

        articlePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Central reaction to a page change: the header, favorite icon and notes follow the
            // new article, and its guid goes into both histories.
            override fun onPageSelected(position: Int) {
                loadHeader(position)
                setMenu()
                setNoteAdapter(position)

                val articleGuid = articleClasses[position].guid
                setPrivateHistory(articleGuid)
                setGlobalHistory(articleGuid)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // After recreation the saved page and back stack win over the intent's article. A missing
        // history array becomes an empty list.
        if (savedInstanceState != null) {
            articlePager.currentItem = savedInstanceState.getInt(getString(R.string.PAGER_NUM))
            articleHistory = savedInstanceState.getStringArrayList(getString(R.string.HISTORY_ARRAY)) ?: arrayListOf()
        } else {
            articlePager.currentItem = articlePosition
        }

        // Setting currentItem to the page already shown fires no onPageSelected, so for page 0 the
        // same steps run here by hand.
        if (articlePager.currentItem == 0) {
            loadHeader(articlePager.currentItem)
            setMenu()
            setNoteAdapter(articlePager.currentItem)

            val articleGuid = articleClasses[articlePager.currentItem].guid
            setPrivateHistory(articleGuid)
            setGlobalHistory(articleGuid)
        }

        doAsync(ArticleTabsLoader(this))

        addNoteButton.setOnClickListener(AddNoteClickListener(this@ArticleActivity))

        deleteAllNote.setOnClickListener(DeleteNotesClickListener(this@ArticleActivity))

        // Only the opened event is forwarded to drawerListeners. The other callbacks are
        // intentionally empty.
        articleDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                drawerListeners.onEmptyEvent()
            }

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerStateChanged(newState: Int) {}

        })
    }

    //Новый интерстициал
    private fun requestNewInterstitial() {
        // Starts loading an interstitial. Both onCreate and the close callback call this.
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    //Показ интерстициала
    private fun showAds() {
        // An interstitial shows only when one has loaded and isAdsTime allows it. Otherwise the
        // caller continues without an ad.
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized) {
            if (isAdsTime(applicationContext)) {
                mInterstitialAd.show()
            }
        }
    }

    /**
     * This runs on a background thread and any exception is swallowed. A guid already in the
     * global history only gets its view date refreshed. A new guid is appended, first evicting the
     * entry with the oldest dateView when the list has articleHistoryCount items or more. Example:
     * count 100 with 100 stored, evict the oldest, add, back to 100. The list is changed and
     * saved under the activity's lock, so a save never sees it half changed.
     */
    private fun setGlobalHistory(articleGuid: String) {
        doAsync { synchronized(this@ArticleActivity) {
            try {
                val curDate = Calendar.getInstance().time
                if (articleGlobalHistory.any { it.guid == articleGuid }) {
                    val historyItem = articleGlobalHistory.first { it.guid == articleGuid }
                    historyItem.dateView = curDate
                } else {
                    if (articleGlobalHistory.size >= articleHistoryCount) {
                        val oldestDate = articleGlobalHistory.minBy { it.dateView as Date }
                        articleGlobalHistory.remove(oldestDate)
                        val historyClass = HistoryClass()
                        historyClass.guid = articleGuid
                        historyClass.dateView = curDate
                        articleGlobalHistory.add(historyClass)
                    } else {
                        val historyClass = HistoryClass()
                        historyClass.guid = articleGuid
                        historyClass.dateView = curDate
                        articleGlobalHistory.add(historyClass)
                    }
                }
            } catch (e: Exception) {
            }
        } }
    }

    private fun setPrivateHistory(guid: String) {
        // Caps the stack at 100 before inserting. Example: with 100 entries, index 99 is dropped,
        // leaving 99, and the new guid makes it 100 again.
        if (articleHistory.size > 99) {
            articleHistory.removeAt(99)
        }

        // A guid equal to the top entry is not pushed again. goBackArticle relies on this, because
        // its page change re-enters here with the guid already on top.
        if (articleHistory.size == 0 || articleHistory[0] != guid) {
            articleHistory.add(0, guid)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the page and the back stack under resource-defined keys that onCreate reads back.
        outState.putInt(getString(R.string.PAGER_NUM), articlePager.currentItem)
        outState.putStringArrayList(getString(R.string.HISTORY_ARRAY), ArrayList(articleHistory))
    }

    internal fun updateAdapter(articleGuid: String) {
        // Reloads the note guid list first, so noteExist reflects notes just added or removed.
        // With no adapter yet, the full setNoteAdapter path builds one for the current page.
        // Otherwise the existing adapter is given this article's notes and the empty-state views
        // are recomputed.
        noteGuids = getArticleGuidsWithNote(applicationContext)
        if (adapter == null) {
            setNoteAdapter(articlePager.currentItem)
        } else {
            val noteClasses = getNotesByArticleGuid(applicationContext, articleGuid)
            adapter?.swap(noteClasses)
            checkAdapterInterface()
        }
        // adapterListeners fire on both branches, after the data has been refreshed.
        adapterListeners.onEmptyEvent()
    }

    internal fun checkAdapterInterface() {
        // Exactly one of three views stays visible: the note list when the adapter has items, or
        // the "nothing" view when it has none. The progress bar is always hidden here. Nothing
        // changes while adapter is null.
        if (adapter != null) {
            if (adapter!!.itemCount > 0) {
                //Есть заметки
                nothingNote.visibility = View.GONE
                progressBarNote.visibility = View.GONE
                noteLayout.visibility = View.VISIBLE
            } else {
                //Нет заметок
                noteLayout.visibility = View.GONE
                progressBarNote.visibility = View.GONE
                nothingNote.visibility = View.VISIBLE
            }
        }
    }

    private fun setNoteAdapter(position: Int) {
        // When the article has notes, the progress bar shows while NoteAdapterLoader runs on a
        // background thread. Otherwise any old notes are cleared and the empty view shows at once.
        val articleGuid = articleClasses[position].guid
        if (noteExist(articleGuid)) {
            //Отображаются заметки к статье
            noteLayout.visibility = View.GONE
            nothingNote.visibility = View.GONE
            progressBarNote.visibility = View.VISIBLE

            doAsync(NoteAdapterLoader(this@ArticleActivity, articleGuid))
        } else {
            //Заметок нет
            adapter?.clear()

            noteLayout.visibility = View.GONE
            progressBarNote.visibility = View.GONE
            nothingNote.visibility = View.VISIBLE
        }
    }

    internal fun onTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener =
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tab index equals page index, so a tapped tab moves the pager straight to
                    // that article.
                    pager.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            }

    /**
     * Установка заголовка
     */
    private fun loadHeader(position: Int) {
        val articleShortClass = articleClasses[position]

        val articleChapterId = articleShortClass.chapterId
        // Example: moving from an article in chapter 3 to another in chapter 3 leaves the toolbar
        // untouched, while moving to chapter 4 looks up chapter 4 and redraws it. The chapter must
        // exist in chapters.
        if (currentChapterId != articleChapterId) {
            currentChapterId = articleChapterId

            val chapterShortClass = chapters.first { it.id == articleShortClass.chapterId }
            // A chapter named "EMPTY" shows the app name with an empty subtitle instead of a
            // chapter number and name. Both updates are posted to the toolbar so they run on its
            // message queue.
            if (chapterShortClass.name == "EMPTY") {
                articleToolbar.post {
                    supportActionBar!!.title = applicationContext.getString(R.string.app_name)
                    supportActionBar!!.subtitle = ""
                }
            } else {
                articleToolbar.post {
                    supportActionBar!!.title = "Глава ${chapterShortClass.textNum}"
                    supportActionBar!!.subtitle = chapterShortClass.name
                }
            }
        }
        // The article's own name is updated on every call, even when the chapter is unchanged.
        articleSmallText.text = articleShortClass.name
    }

    private fun setMenu() {
        if (contentMenu != null) {
            // Needs both the stored menu and its favorite item. The icon and title are chosen from
            // whether the current page's guid is among articleFavoriteGuids.
            val articleFavorite = contentMenu?.findItem(R.id.action_favorite_article)
            if (articleFavorite != null) {
                val articleGuid = articleClasses[articlePager.currentItem].guid

                val new = articleFavoriteGuids.any { it.guid == articleGuid }
                if (new != currentFavorite) {
                    if (new) {
                        articleFavorite.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_enable)
                        articleFavorite.title = "Убрать из избранного"
                    } else {
                        articleFavorite.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_disable)
                        articleFavorite.title = "Добавить в избранное"
                    }
                    currentFavorite = new
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.article_menu, menu)

        // Храним ссылку на меню
        contentMenu = menu

        // Applies the current page's favorite state to the newly inflated menu, covering page
        // selections that happened before the menu existed.
        setMenu()

        return true
    }

    override fun onBackPressed() {
        // Back follows a fixed order. First, an open notes drawer is closed. Next, with back
        // navigation enabled and at least two history entries, the pager returns to the previous
        // article. Otherwise an interstitial may show and the activity goes back normally. An
        // exception in the first two steps falls through to the default path.
        try {
            if (articleDrawer.isDrawerOpen(Gravity.END)) {
                articleDrawer.closeDrawer(Gravity.END)
                return
            }
            if (isBackArticle && articleHistory.size > 1) {
                goBackArticle()
                return
            }
        } catch (e: Exception) {
        }
        showAds()
        super.onBackPressed()
    }

    private fun goBackArticle() {
        // Example: with history [C, B, A], B is read and C removed, giving [B, A]. goToArticle
        // then selects B, and setPrivateHistory sees B already on top, so nothing is pushed.
        val firstArticleGuid = articleHistory[1]
        articleHistory.removeAt(0)
        goToArticle(firstArticleGuid)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware Menu key toggles the notes drawer and is consumed. Drawer errors are
        // ignored.
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Open or close the notes drawer
            try {
                if (articleDrawer.isDrawerOpen(Gravity.END)) {
                    articleDrawer.closeDrawer(Gravity.END)
                } else {
                    articleDrawer.openDrawer(Gravity.END)
                }
            } catch (e: Exception) {

            }
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // Routes both the press and the release of the Menu key straight to onKeyDown and
            // onKeyUp, ahead of the default dispatch.
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                return if (event.action == KeyEvent.ACTION_DOWN) {
                    onKeyDown(event.keyCode, event)
                } else {
                    onKeyUp(event.keyCode, event)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun goToArticle(guid: String) {
        // When no article has the guid, find returns null and indexOf(null) gives -1, which is
        // then passed to the pager as is.
        val position = articleClasses.indexOf(articleClasses.find { it.guid == guid })
        articlePager.currentItem = position
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
            }
            R.id.action_favorite_article -> {
                // The current state is read from the cached favorite list before the storage call.
                // A toast appears only when that call reports success. Afterwards the list is
                // reloaded, the icon is refreshed, and other screens are notified by a local
                // broadcast.
                val articleGuid = articleClasses[articlePager.currentItem].guid
                val favorite = articleFavoriteGuids.any { it.guid == articleGuid }
                if (favorite) {
                    val success = removeFavorite(applicationContext, articleGuid)
                    if (success) {
                        Toast.makeText(this, "Статья убрана из избранного", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val success = addFavorite(applicationContext, articleGuid)
                    if (success) {
                        Toast.makeText(this, "Статья добавлена в избранное", Toast.LENGTH_SHORT).show()
                    }
                }

                articleFavoriteGuids = getAllFavoriteArticles(applicationContext)
                setMenu()
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        Intent(applicationContext.getString(R.string.update_favorite_receiver)))
            }
            R.id.action_error_article -> {
                // укажите тип данных так, чтобы это приложение работало только с эл. почтой — отобразить выбор приложений только для электронной почты.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "message/rfc822"
                }
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(applicationContext.getString(R.string.email_text)))

                val appName = getString(R.string.app_name)

                val articleError = String.format(Locale.getDefault(), "Ошибка, $appName, версия - 2.1.1, статья - ${articleClasses[articlePager.currentItem].textNum} [${articleClasses[articlePager.currentItem].guid}]")
                intent.putExtra(Intent.EXTRA_SUBJECT, articleError)
                intent.putExtra(Intent.EXTRA_TEXT, "")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                //Для выбора с помощью чего отправлять письмо
                try {
                    startActivity(Intent.createChooser(intent, "Отправить email..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_font_article -> {
                val items = arrayOf<CharSequence>(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // The chosen index 0..2 is stored as 1..3. Example: the middle entry, index 1, is
                // saved as 2, and the views are then refreshed.
                builder.setItems(items, { _, which ->
                    if (which in 0..2) {
                        val fontSizePref = getString(R.string.FONT_SIZE_PREF)
                        setSharedPrefInt(fontSizePref, which + 1, applicationContext)
                        updateFontView()
                    }
                })
                dialog = builder.create()
                dialog?.show()
            }
            R.id.action_fast_article -> fastArticle()
            R.id.action_note_article -> {
                try {
                    if (articleDrawer.isDrawerOpen(Gravity.END)) {
                        articleDrawer.closeDrawer(Gravity.END)
                    } else {
                        articleDrawer.openDrawer(Gravity.END)
                    }
                } catch (e: Exception) {

                }
            }
            R.id.action_share_article -> {
                // The shared text is the app name on one line, then the current article's data
                // with its HTML stripped, sent as plain text through a chooser.
                val builder = StringBuilder()

                val article = articleClasses[articlePager.currentItem]

                builder.append(applicationContext.getString(R.string.app_name)).appendln()
                builder.append(stripHTML(getArticleData(applicationContext, article.guid))).appendln()

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    val string = builder.toString()
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, string)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun updateFontView() {
        // Font changes reach listeners in this process and receivers of the local broadcast.
        // Re-setting the note adapter makes the recycler bind its rows again.
        fontUpdateListeners.onEmptyEvent()
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent(applicationContext.getString(R.string.update_font_receiver)))
        if (adapter != null) {
            adapter?.notifyDataSetChanged()
            noteRecycler.adapter = adapter
        }
    }

    /**
     * Возможность ввода номера статьи и сразу же перейти к ней
     */
    private fun fastArticle() {
        val dialog = FilterDialog.newDialog("Выберите номер статьи", ContentFilterEnum.NO_FILTER, true)

        dialog.show(supportFragmentManager, "FAST_ARTICLE_TAG")
        dialog.setOnFilterClickListener(object : OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                // The chosen filter's smallName is used as an article guid. No match leads to the
                // -1 case in goToArticle.
                goToArticle(filterClass.smallName)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Publishes this activity through the shared reference for the time it is resumed, and
        // clears any click block left from before.
        articleActivityReference = this
        blockClickable(false)
    }

    /**
     *  Загрузить историю просмотра
     */
    private fun loadGlobalHistory() {
        // checkOldHistory runs before the stored JSON is read. A blank value gives an empty list.
        // A parse failure leaves the list as it was, empty on first load. The date format must
        // match the one saveGlobalHistory uses.
        checkOldHistory(applicationContext)

        val historyPref = applicationContext.getString(R.string.SAVE_HISTORY_MODERN)
        val array = getSharedPrefString(historyPref, applicationContext)

        try {
            articleGlobalHistory = if (array.isNullOrBlank()) {
                mutableListOf()
            } else {
                val gson = GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create()
                gson.fromJson(array, object : TypeToken<MutableList<HistoryClass>>() {}.type)
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // The global history is persisted each time the activity leaves the foreground.
        saveGlobalHistory()
    }

    private fun saveGlobalHistory() {
        doAsync {
            val gson = GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create()
            // Only serialization holds the lock, so it never overlaps a setGlobalHistory change.
            // The preference write and the broadcast run after the lock is released.
            val historyJson = synchronized(this@ArticleActivity) { gson.toJson(articleGlobalHistory) }
            setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), historyJson, applicationContext)
            LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(
                    Intent(applicationContext.getString(R.string.update_history_receiver)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the shared reference and closes the font dialog so neither outlives the activity.
        articleActivityReference = null
        dialog?.dismiss()
    }

    private inner class ArticlePagerAdapter(fm: FragmentManager, private val pageCount: Int) :
            FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return ArticleFragment.newFragment(articleClasses[position].guid, sendSearch)
        }

        override fun getCount(): Int {
            return pageCount
        }
    }
}
