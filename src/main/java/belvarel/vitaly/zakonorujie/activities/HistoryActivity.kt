/*
 * Shows the saved viewing history as a list grouped by day, newest first, with a header row before
 * each day's entries. beginLoad reads the JSON list from shared preferences, sorts it, inserts
 * header items and hands the result to a HistoryAdapter. It runs at creation, on each local
 * history-update broadcast and after the history is cleared. Font changes come from the menu
 * dialog or a local broadcast, and they only re-bind the existing adapter. A shared blockClick
 * flag drops repeated menu taps until a delayed reset or the next resume.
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
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.DateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_history.*

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.HistoryAdapter
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.listeners.OnHistoryClickListener
import belvarel.vitaly.zakonorujie.services.checkOldHistory
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getSharedPrefString
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.services.setSharedPrefString

class HistoryActivity : AppCompatActivity(){
    private var adapter : HistoryAdapter? = null
    private var dialog: AlertDialog? = null

    /**
     * Set on a font or delete menu tap and cleared after a delay or in onResume, so a fast double
     * tap opens only one dialog.
     */
    private var blockClick = false
    private fun blockClickable(block: Boolean = true){
        blockClick = block
    }
    private fun unBlock(){
        // Handler() binds to the calling thread's looper, here the main thread, and the flag
        // clears BLOCK_DEFAULT_DELAY milliseconds later.
        Handler().postDelayed(Runnable {
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    /**
     * Reloads the whole list from preferences whenever the history-update action is broadcast
     * locally.
     */
    private val updateHistoryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }
    /**
     * Only re-binds the rows so the adapter can apply the stored font size; the data itself is not
     * reloaded.
     */
    private fun updateFontView() {
        adapter?.notifyDataSetChanged()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // The banner is made visible only once an ad has actually loaded.
        adViewHistory.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adViewHistory.visibility = AdView.VISIBLE
            }
        }

        val adRequest = AdRequest.Builder().build()
        adViewHistory.loadAd(adRequest)

        val FULL_SCREEN_MODE = getString(R.string.FULL_SCREEN_MODE)
        if (getSharedPrefBoolean(FULL_SCREEN_MODE, applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setSupportActionBar(main_toolbar)
        // Posted so the action bar set just above is configured after the toolbar has been laid
        // out.
        main_toolbar.post({
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "История просмотров"
        })

        // Both receivers are registered here and unregistered in onDestroy, so they live exactly
        // as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver,
                IntentFilter(applicationContext.getString(R.string.update_font_receiver))
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(updateHistoryReceiver,
                IntentFilter(applicationContext.getString(R.string.update_history_receiver))
        )

        this.historyRecycler.layoutManager = LinearLayoutManager(applicationContext)

        checkOldHistory(applicationContext)
        beginLoad()
    }

    /**
     * Builds the displayed list by parsing the stored JSON with the date format from resources,
     * sorting it and adding day headers. A null or blank string counts as empty, which clears the
     * adapter and shows the placeholder.
     */
    private fun beginLoad(){
        val history = getSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), applicationContext)
        var array : MutableList<HistoryClass> = if (history.isNullOrBlank()) mutableListOf() else GsonBuilder().setDateFormat(applicationContext.getString(R.string.standart_date_format)).create().fromJson(history, object : TypeToken<MutableList<HistoryClass>>() {}.type)
        if (array.isEmpty()) {
            adapter = null
            this.historyRecycler.adapter = adapter
            checkNothingVisible(0)
            return
        }

        if (array.size > 1) {
            // Newest entries come first, and sortByDescending places null dates last.
            array.sortByDescending { it.dateView }
        }
        var currentDate = array[0].dateView
        // Collects the (index, date) of each entry that starts a new day, with indices counted in
        // the list that already holds the first header.
        var arrayPositions = mutableListOf<Pair<Int, Date?>>()

        // Insert a date header before the first entry and before each entry that starts a new day
        array.add(0, HistoryClass().apply {
            this.dateView = currentDate
            this.isHead = true
        })
        array.forEachIndexed { i, it ->
            if (i != 0) {
                // Days are compared through the locale's default date format, so entries at
                // different times on the same calendar day stay in one group.
                if (DateFormat.getDateInstance().format(currentDate) != DateFormat.getDateInstance().format(it.dateView)) {
                    currentDate = it.dateView
                    arrayPositions.add(Pair(i, it.dateView))
                }
            }
        }

        // Each earlier insertion shifts later entries by one, hence the +i offset. For example,
        // [H1, A, B, C, D] with C and D on new days gives positions 3 and 4. The first header goes
        // in at 3 and the second at 4+1=5, giving [H1, A, B, H2, C, H3, D].
        arrayPositions.forEachIndexed { i, pair ->
            array.add(pair.first + i, HistoryClass().apply {
                this.dateView = pair.second
                this.isHead = true
            })
        }

        // Tapping an entry opens ArticleActivity with that entry's guid as ARTICLE_GUID.
        adapter = HistoryAdapter(array, applicationContext)
        this.adapter?.setOnStarClickListener(object: OnHistoryClickListener {
            override fun onClick(historyClass: HistoryClass) {
                startActivity(
                        Intent(
                                applicationContext,
                                ArticleActivity::class.java
                        )
                                .putExtra("ARTICLE_GUID", historyClass.guid)
                )
            }
        })
        this.historyRecycler.adapter = adapter
        this.adapter?.let { checkNothingVisible(it.itemCount) }
    }

    /**
     * A count of 0 hides the list and shows the nothingHistory placeholder, and any other count
     * does the reverse.
     */
    private fun checkNothingVisible(count: Int) {
        if (count == 0) {
            this.historyRecycler.visibility = RecyclerView.GONE
            this.nothingHistory.visibility = ScrollView.VISIBLE
        } else {
            this.nothingHistory.visibility = ScrollView.GONE
            this.historyRecycler.visibility = RecyclerView.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.history_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.action_font_history -> {
                // A tap while blocked is consumed but ignored; otherwise the block is set before
                // the dialog is built.
                if (blockClick) return true else blockClickable()
                var fontName = arrayOf(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(fontName, { _, which ->
                    if (which in 0..2) {
                        // Dialog positions 0, 1 and 2 are stored as sizes 1, 2 and 3, so picking
                        // the large font saves 3.
                        setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), (which + 1), applicationContext)
                        updateFontView()
                    }
                })

                dialog = builder.create()
                dialog?.show()
                unBlock()
                return true
            }

            R.id.action_delete_history -> {
                if (blockClick) return true else blockClickable()
                // A null adapter means beginLoad found no history, while the zero-count check
                // below covers an adapter that has no rows.
                if (adapter == null) {
                    Toast.makeText(this, "Список пуст", Toast.LENGTH_SHORT).show()
                    unBlock()
                    return true
                }

                if(adapter != null && adapter!!.itemCount == 0) {
                    Toast.makeText(this, "Список пуст", Toast.LENGTH_SHORT).show()
                    unBlock()
                    return true
                }

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Очистить историю?")
                builder.setPositiveButton("Да", { _, _ ->
                    setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), null, applicationContext)
                    beginLoad()
                    Toast.makeText(this, "История очищена", Toast.LENGTH_SHORT).show()
                })
                builder.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()

                // The block is lifted on a timer while the dialog may still be open, not when the
                // dialog is dismissed.
                unBlock()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateHistoryReceiver)

        // Dismissing an open dialog keeps it from outliving the activity's window.
        dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the activity, for example from an opened article, re-enables menu taps even
        // if the timer has not fired yet.
        blockClickable(false)
    }
}
