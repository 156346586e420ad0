/*
 * Shows the saved favorites in a RecyclerView, with a placeholder scroll view when there are none,
 * a banner ad, and an interstitial ad that may appear on leaving. beginLoad reads every favorite
 * and builds a fresh FavoriteAdapter wired with open, remove and share callbacks. It runs again
 * when local broadcasts report changed favorites or notes, while a font broadcast or the font
 * dialog only redraws the rows. The blockClick flag is set on menu taps and cleared after a
 * resource delay or on resume, so repeated taps don't stack dialogs. Receivers registered in
 * onCreate are unregistered in onDestroy, which also dismisses any open dialog.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.FavoriteAdapter
import belvarel.vitaly.zakonorujie.classes.FavoriteClass
import belvarel.vitaly.zakonorujie.listeners.OnFavoriteClickListener
import belvarel.vitaly.zakonorujie.services.deleteFavoriteByGuid
import belvarel.vitaly.zakonorujie.services.deleteFavorites
import belvarel.vitaly.zakonorujie.services.getAllFavorites
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.services.stripHTML

class FavoriteActivity : AppCompatActivity() {

    /**
     * A null adapter stands for an empty list; the delete action and updateFontView both check it
     * before touching the list.
     */
    private var adapter: FavoriteAdapter?=null
    /**
     * Holds the most recent dialog so onDestroy can dismiss it; each new dialog replaces the
     * reference.
     */
    private var dialog: AlertDialog? = null

    /**
     * While true, the font and delete menu actions are consumed without doing anything.
     */
    private var blockClick: Boolean = false

    private fun blockClickable(block: Boolean = true) { this.blockClick = block }
    /**
     * Handler() binds to the calling thread's looper, so the flag is cleared after
     * BLOCK_DEFAULT_DELAY milliseconds on the same thread that set it.
     */
    private fun unBlock() { Handler().postDelayed({blockClickable(false)}, this.resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) }

    /**
     * Assigned in onCreate before the first requestNewInterstitial call, which needs it
     * initialized.
     */
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        val mAdView = findViewById<AdView>(R.id.adViewFavorite)
        // The banner is made visible only after an ad has actually loaded, so a failed load leaves
        // the layout's initial visibility in place.
        mAdView.adListener = object: com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                findViewById<AdView>(R.id.adViewFavorite).visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adViewFavorite).loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.favorite_fullscreen)
        // An interstitial can be shown once per load, so reloading on close keeps an ad ready for
        // the next exit.
        mInterstitialAd.adListener = object: com.google.android.gms.ads.AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }
        }
        requestNewInterstitial()

        // When the full-screen preference is on, FLAG_FULLSCREEN hides the status bar for this
        // window.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setSupportActionBar(findViewById(R.id.main_toolbar))
        // The action bar is configured in a posted runnable, after setSupportActionBar has
        // installed the toolbar, which the `!!` calls rely on.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Избранное"
        }

        // Font updates only redraw the rows, while favorite and note updates rebuild the whole
        // list through beginLoad.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter(applicationContext.getString(R.string.update_font_receiver)))
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFavoriteReceiver, IntentFilter(applicationContext.getString(R.string.update_favorite_receiver)))
        LocalBroadcastManager.getInstance(this).registerReceiver(updateNoteReceiver, IntentFilter(applicationContext.getString(R.string.update_note_receiver)))

        // Fixed size tells RecyclerView that adapter changes don't alter its own dimensions, which
        // lets it skip some relayout.
        findViewById<RecyclerView>(R.id.favoriteRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.favoriteRecycler).layoutManager = LinearLayoutManager(applicationContext)

        beginLoad()
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun showAds() {
        // The interstitial appears only when one is loaded and isAdsTime allows it; otherwise
        // leaving proceeds without an ad.
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized && isAdsTime(applicationContext)) {
            mInterstitialAd.show()
        }
    }


    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    private val updateFavoriteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    private val updateNoteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. Because the callbacks
     * reach the adapter through the field, they act on whichever adapter is current.
     */
    private fun beginLoad() {

        val data = getAllFavorites(applicationContext)

        // With no favorites, the recycler is detached from any adapter and the placeholder is
        // shown.
        if (data.isEmpty()) {
            this.adapter = null
            this.findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = this.adapter
            checkNothingVisible(0)
        } else {
            // toMutableList hands the adapter its own copy, separate from the list returned by
            // getAllFavorites.
            adapter = FavoriteAdapter(data.toMutableList(), object : OnFavoriteClickListener{
                override fun onClick(favoriteClass: FavoriteClass) {
                    // Opens the article, passing its guid under the ARTICLE_GUID extra.
                    startActivity(Intent(applicationContext, ArticleActivity::class.java)
                            .putExtra("ARTICLE_GUID", favoriteClass.guid))
                }
            }, applicationContext)
            adapter?.setOnStarClickListener(object : OnFavoriteClickListener{
                override fun onClick(favoriteClass: FavoriteClass) {
                    // The row is dropped from the adapter and the visibility rechecked only after
                    // the store reports a successful delete; otherwise an error toast is shown and
                    // the list is left as it was.
                    if (deleteFavoriteByGuid(applicationContext, favoriteClass.guid)) {
                        adapter?.swapFavorite(favoriteClass.guid)
                        adapter?.let { checkNothingVisible(it.itemCount) }
                        Toast.makeText(this@FavoriteActivity, "Статья удалена из избранного", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@FavoriteActivity, "Ошибка удаления статьи из избранного!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            adapter?.setOnShareClickListener(object : OnFavoriteClickListener{
                override fun onClick(favoriteClass: FavoriteClass) {
                    // The shared text is the app name on one line, then the favorite's data with
                    // HTML stripped, sent as plain text through a chooser.
                    var text = StringBuilder()
                    text.append(applicationContext.getString(R.string.app_name)).appendln()
                    text.append(stripHTML(favoriteClass.data)).appendln()
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        putExtra(Intent.EXTRA_TEXT, text.toString())
                    }
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)))
                }
            })
            findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = this.adapter
            adapter?.let { checkNothingVisible(it.itemCount) }
        }

    }

    /**
     * A size of 0 hides the list and shows the placeholder; any other count does the reverse.
     */
    private fun checkNothingVisible(size: Int) {
        if (size == 0) {
            findViewById<RecyclerView>(R.id.favoriteRecycler).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.VISIBLE
        } else {
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.GONE
            findViewById<RecyclerView>(R.id.favoriteRecycler).visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.favorite_menu, menu)
        return true
    }

    /**
     * The ad is requested before the activity finishes, so it appears over whatever screen comes
     * next.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
                true
            }
            R.id.action_font_favorite -> {
                if (blockClick) { true } else {
                    blockClickable()
                    val selectLevel = arrayOf<CharSequence>(getString(R.string.small_font),
                            getString(R.string.medium_font),
                            getString(R.string.large_font))

                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Выберите размер")
                    // `which` is the tapped index, 0 to 2, and is stored one higher; picking the
                    // large font at index 2 saves 3 under FONT_SIZE_PREF.
                    builder.setItems(selectLevel) { dialog, which ->
                        when (which) {
                            0, 1, 2 -> {
                                setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), which + 1, applicationContext)
                                updateFontView()
                            }
                        }
                    }
                    dialog = builder.create()
                    dialog?.show()
                    // unBlock is scheduled right after show, so the guard lasts only for the delay
                    // and not for as long as the dialog is open.
                    unBlock()
                    true
                }
            }
            R.id.action_delete_favorite -> {
                if (blockClick) { true } else {
                    blockClickable()
                    // A null adapter and an adapter with zero rows give the same toast. The
                    // zero-row case arises after star taps remove every favorite without a reload.
                    if (adapter == null) {
                        Toast.makeText(this@FavoriteActivity, "Список пуст", Toast.LENGTH_SHORT).show()
                        unBlock()
                        true
                    } else {
                        adapter?.let {
                            if (it.itemCount == 0) {
                                Toast.makeText(this@FavoriteActivity, "Список пуст", Toast.LENGTH_SHORT).show()
                                unBlock()
                                true
                            } else {
                                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                builder.setTitle("Очистить избранное?")
                                builder.setPositiveButton("Да") { _, _ ->
                                    if (deleteFavorites(applicationContext)) {
                                        beginLoad()
                                        Toast.makeText(this@FavoriteActivity, "Избранное очищено", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this@FavoriteActivity, "Ошибка при очищении избранного!", Toast.LENGTH_SHORT).show()
                                    }
                                }
                                builder.setNegativeButton("Нет", null)
                                dialog = builder.create()
                                dialog?.show()
                                unBlock()
                                true
                            }
                        } ?: true
                    }
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reattaching the same adapter makes the RecyclerView rebind every visible row, so rows can
     * pick up the newly saved font size when they bind.
     */
    private fun updateFontView() {
        if (adapter != null) {
            adapter?.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = adapter
        }
    }

    /**
     * Unregistering the three receivers keeps broadcasts from reaching a destroyed activity, and
     * dismissing the dialog prevents a leaked window.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFavoriteReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNoteReceiver)
        dialog?.dismiss()
    }

    /**
     * Clears the tap guard on return, for example from the article screen or the share chooser,
     * even if the posted delay has not yet run.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }

}
