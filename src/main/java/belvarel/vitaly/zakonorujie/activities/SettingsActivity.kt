/*
 * Builds a settings screen that reads each stored preference through the shared-preference
 * helpers, shows it on a label or switch, and writes any change straight back. The seven switches
 * each save their new state at once and show a toast. The font-size and history-size panels each
 * open a list dialog. A blockClick flag is set when a panel is tapped and cleared after a resource
 * delay or in onResume, so a fast double tap cannot stack two dialogs. Choosing a smaller history
 * limit also trims the stored JSON history down to that limit.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.zakonorujie.services.getSharedPrefInt
import belvarel.vitaly.zakonorujie.services.getSharedPrefString
import belvarel.vitaly.zakonorujie.services.setSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt
import belvarel.vitaly.zakonorujie.services.setSharedPrefString

/**
 * Activity holding the open dialog and the tap guard; all preference reads and listeners are wired
 * once in onCreate.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * True while a panel tap is being handled; both panel listeners return at once while it is
     * set.
     */
    var blockClick = false
    /**
     * Only the most recently created dialog is kept, so onDestroy can dismiss it; an earlier
     * dialog is no longer referenced once a new one is created.
     */
    var dialog: AlertDialog? = null

    private fun blockClickable(block: Boolean = true){
        blockClick = block
    }

    /**
     * Clears blockClick after R.integer.BLOCK_DEFAULT_DELAY milliseconds; the no-argument Handler
     * posts to the calling thread's looper, which here is the main thread because it is called
     * from click listeners.
     */
    fun unBlock() {
        val handler = Handler()
        handler.postDelayed(
            { blockClickable(false) },
            resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.main_toolbar))
        // The action bar setup is posted to the toolbar so it runs on a later pass of the message
        // queue; the !! means a missing support action bar throws here.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle("Настройки")
        }

        // Текущий размер шрифта
        val fontSize = getSharedPrefInt(applicationContext.getString(R.string.FONT_SIZE_PREF), applicationContext)
        // Stored sizes are 1, 2 and 3; any other value, including whatever the getter returns when
        // nothing is saved, shows the medium label.
        when (fontSize){
            1 -> findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.small_font)
            3 -> findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.large_font)
            else -> findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.medium_font)
        }
        findViewById<LinearLayout>(R.id.fontPanelSettings).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View){
                // The first tap sets the guard; later taps are ignored until unBlock's delay
                // passes or the activity resumes.
                if (blockClick) return else blockClickable()

                val items = arrayOf(applicationContext.getString(R.string.small_font), applicationContext.getString(R.string.medium_font), applicationContext.getString(R.string.large_font))

                val dialogBuilder = AlertDialog.Builder(this@SettingsActivity, R.style.AppCompatAlertDialogStyle)
                dialogBuilder.setTitle("Выберите размер")

                dialogBuilder.setItems(items, object : DialogInterface.OnClickListener{
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // The dialog index is one less than the stored size: tapping the third
                        // item gives which = 2, stores 3 and shows the large label, matching the 3
                        // branch used at startup.
                        when(which){
                            0 -> {
                                setSharedPrefInt(applicationContext.getString(R.string.FONT_SIZE_PREF), 1, applicationContext)
                                findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.small_font)
                            }
                            1 -> {
                                setSharedPrefInt(applicationContext.getString(R.string.FONT_SIZE_PREF), 2, applicationContext)
                                findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.medium_font)
                            }
                            2 -> {
                                setSharedPrefInt(applicationContext.getString(R.string.FONT_SIZE_PREF), 3, applicationContext)
                                findViewById<TextView>(R.id.fontSettingsText).text = applicationContext.getString(R.string.large_font)
                            }
                        }

                    }
                })
                // The dialog is shown and the release is scheduled straight away, so the guard
                // lifts after the delay even while the dialog is still open.
                dialog = dialogBuilder.create()
                dialog?.show()
                unBlock()
            }
        })

        // Полноэкранный режим
        val fullScreenMode = getSharedPrefBoolean(applicationContext.getString(R.string.FULL_SCREEN_MODE), applicationContext)
        // isChecked is set before the listener is attached, so restoring the saved state does not
        // write the preference back or show a toast; the same order is used for every switch
        // below.
        findViewById<SwitchCompat>(R.id.fullScreenSwitch).isChecked = fullScreenMode
        findViewById<SwitchCompat>(R.id.fullScreenSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.FULL_SCREEN_MODE), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Полноэкранный режим включен",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Полноэкранный режим выключен",  Toast.LENGTH_SHORT).show()
            }
        })

        // Переход на предыдущую статью
        val backView = getSharedPrefBoolean(applicationContext.getString(R.string.BACK_VIEW_MODE), applicationContext)
        findViewById<SwitchCompat>(R.id.articleBackSwitch).isChecked = backView
        findViewById<SwitchCompat>(R.id.articleBackSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.BACK_VIEW_MODE), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Переход на предыдущую статью включен",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Переход на предыдущую статью выключен",  Toast.LENGTH_SHORT).show()
            }
        })

        // Выход по двойному нажатию
        val exit = getSharedPrefBoolean(applicationContext.getString(R.string.EXIT_PREF), applicationContext)
        findViewById<SwitchCompat>(R.id.exitSwitch).isChecked = exit
        findViewById<SwitchCompat>(R.id.exitSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.EXIT_PREF), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Выход по двойному нажатию включен",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Выход по двойному нажатию выключен",  Toast.LENGTH_SHORT).show()
            }
        })

        // Упрощенный поиск
        val mode = getSharedPrefBoolean(applicationContext.getString(R.string.EASY_SEARCH_PREF), applicationContext)
        findViewById<SwitchCompat>(R.id.easySearchSwitch).isChecked = mode
        findViewById<SwitchCompat>(R.id.easySearchSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.EASY_SEARCH_PREF), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Упрощенный режим поиска включен",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Упрощенный режим поиска выключен",  Toast.LENGTH_SHORT).show()
            }
        })

        // Отображение ссылок
        val link = getSharedPrefBooleanInvertDefault(applicationContext.getString(R.string.LINK_VIEW_PREF), applicationContext)
        // This switch and the two below read through getSharedPrefBooleanInvertDefault rather than
        // getSharedPrefBoolean, but they are saved with the same setSharedPrefBoolean.
        findViewById<SwitchCompat>(R.id.easyLinkSwitch).isChecked = link
        findViewById<SwitchCompat>(R.id.easyLinkSwitch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.LINK_VIEW_PREF), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Отображение ссылок включено",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Отображение ссылок выключено",  Toast.LENGTH_SHORT).show()
            }
        })

        // Отображение результата поиска
        val searchResult = getSharedPrefBooleanInvertDefault(applicationContext.getString(R.string.SEARCH_RESULT_PREF), applicationContext)
        findViewById<SwitchCompat>(R.id.easyViewSearchSwitch).isChecked = searchResult
        findViewById<SwitchCompat>(R.id.easyViewSearchSwitch).setOnCheckedChangeListener(object:
            CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.SEARCH_RESULT_PREF), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Отображение результата поиска включено",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Отображение результата поиска выключено",  Toast.LENGTH_SHORT).show()
            }
        })

        // Выделение избранного
        val favoriteTop = getSharedPrefBooleanInvertDefault(applicationContext.getString(R.string.TOP_FAST_FAVORITE), applicationContext)
        findViewById<SwitchCompat>(R.id.favoriteTopSwitch).isChecked = favoriteTop
        findViewById<SwitchCompat>(R.id.favoriteTopSwitch).setOnCheckedChangeListener(object :
        CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, bool: Boolean) {
                setSharedPrefBoolean(applicationContext.getString(R.string.TOP_FAST_FAVORITE), bool, applicationContext)
                if (bool) Toast.makeText(this@SettingsActivity, "Выделение избранного включено",  Toast.LENGTH_SHORT).show()
                else Toast.makeText(this@SettingsActivity, "Выделение избранного выключено",  Toast.LENGTH_SHORT).show()
            }
        })

        // A stored value of -1 shows the fixed text of 100 articles; any other value, including 0,
        // is shown as it is.
        val integerHistory = getSharedPrefInt(applicationContext.getString(R.string.HISTORY_SIZE_PREF), applicationContext)
        if (integerHistory != -1) findViewById<TextView>(R.id.historySettingsText).text = "$integerHistory статей"
        else findViewById<TextView>(R.id.historySettingsText).text = "100 статей"
        // Same guard, dialog and delayed release pattern as the font panel, with the stored value
        // being an item count taken from resources.
        findViewById<LinearLayout>(R.id.historySettingsPanel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if (blockClick) return else blockClickable()

                val items = arrayOf("100", "200", "300")

                val dialogBuilder = AlertDialog.Builder(this@SettingsActivity, R.style.AppCompatAlertDialogStyle)
                dialogBuilder.setTitle("Количество статей в истории")

                dialogBuilder.setItems(items, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // Starts at the small size so that an index outside 0..2 still leaves a
                        // valid number for the label below.
                        var size = applicationContext.resources.getInteger(R.integer.HISTORY_SMALL)

                        when (which) {
                            0 -> {
                                size = applicationContext.resources.getInteger(R.integer.HISTORY_SMALL)
                                setSharedPrefInt(applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, applicationContext)
                                checkHistoryArray(size)
                            }
                            1 -> {
                                size = applicationContext.resources.getInteger(R.integer.HISTORY_MEDIUM)
                                setSharedPrefInt(applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, applicationContext)
                                checkHistoryArray(size)
                            }
                            // The third choice only stores the size and does not trim the history,
                            // unlike the first two.
                            2 -> {
                                size = applicationContext.resources.getInteger(R.integer.HISTORY_LARGE)
                                setSharedPrefInt(applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, applicationContext)
                            }
                        }

                        // The label shows the chosen resource number, not the item text of the
                        // dialog.
                        findViewById<TextView>(R.id.historySettingsText).text = "$size статей"
                    }
                })
                dialog = dialogBuilder.create()
                dialog?.show()
                unBlock()
            }
        })
    }
    
    /**
     * Loads the saved history JSON, and if it holds more than size entries, keeps only the newest
     * size entries by dateView and saves the result back under the same key.
     */
    fun checkHistoryArray(size: Int){
        var history: ArrayList<HistoryClass> = ArrayList()
        val savedHistory = getSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), applicationContext)
        // A null or blank saved string leaves history empty, which falls into the 0..size case
        // below and returns without writing anything.
        if (!savedHistory.isNullOrBlank()) {
            val gson: Gson =
                GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create()
            // Gson parses with the date format from R.string.standart_date_format, so dates must
            // be stored in that format for the entries to load.
            history = gson.fromJson<ArrayList<HistoryClass>>(
                savedHistory,
                object : TypeToken<List<HistoryClass>>() {}.type
            )
        }
        // Counts from 0 up to size inclusive need no change; the method returns early and the
        // stored string is left untouched.
        when(history.size){
            in 0..size -> return
            else -> {
                val gson: Gson =
                    GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create()

                // Sorts ascending by dateView, so the oldest entries sit at the front, where the
                // loop below removes them; the saved list then stays in this ascending order.
                if (history.size > 1) history.sortBy { it.dateView }

                // Удаляются самые старые записи сверх лимита
                (1..(history.size - size)).forEach { i: Int ->
                    history.removeAt(0)
                }

                // The same date format is used for writing, so the trimmed list can be read back
                // by the parse above.
                val jsonHistory: String = gson.toJson(history)
                setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), jsonHistory, applicationContext)
            }
        }
    }

    /**
     * The toolbar's up arrow closes this screen; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dismisses the last created dialog so its window is not left attached to a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }

    /**
     * Clears the tap guard on every resume, so a guard still set when the user left the screen
     * does not block taps on return; a pending unBlock call will still run later and clear it
     * again.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }
}
