/*
 * Lists either useful documents or recent changes, chosen by a boolean extra read once in
 * onCreate, and opens the tapped entry in DocumentActivity. onCreate sets up the window, the
 * toolbar, the font receiver and the list layout, then beginLoad fetches the links and either
 * builds the adapter or leaves it null. checkNothingVisible then switches between the list and the
 * placeholder. The adapter field is shared with the font receiver, which redraws the list whenever
 * a local font-change broadcast arrives between onCreate and onDestroy.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_links.*
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.LinksAdapter
import belvarel.vitaly.zakonorujie.classes.DocumentTypeEnum
import belvarel.vitaly.zakonorujie.classes.LinkClass
import belvarel.vitaly.zakonorujie.listeners.OnLinkClickListener
import belvarel.vitaly.zakonorujie.services.getAllChanges
import belvarel.vitaly.zakonorujie.services.getAllGoodDocuments
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean

/**
 * Экран, показывающий все полезные или измененные документы
 */

class LinksActivity : AppCompatActivity() {

    /**
     * Stays null when the loaded list is empty, so a font update then has nothing to redraw.
     */
    private var adapter: LinksAdapter? = null

    // Переменная, показывающая тип получаемых сведений
    private var isDocumentSend = false

    /**
     * When the caller omits the extra, getBooleanExtra falls back to false and the screen shows
     * changes.
     */
    companion object{
        // Путь к полю в Extra для определения, какие документы здесь просматриваются
        const val IS_DOCUMENT_SEND = "IS_DOCUMENT_SEND"
    }

    // Приемник, вызываемый при получении сообщения об изменении шрифта
    private val updateFontReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    // Метод, изменяющий шрифты в адаптере
    private fun updateFontView(){

        // notifyDataSetChanged followed by assigning the same adapter again makes the RecyclerView
        // drop and rebind its rows, so existing rows are redrawn with the current font setting;
        // with no adapter the placeholder is showing and nothing is done.
        adapter?.let {

            it.notifyDataSetChanged()
            linksRecycler.adapter = it

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_links)

        // Устанавливаем полноэкранный вид
        val fullScreenMode = getString(R.string.FULL_SCREEN_MODE)

        if (getSharedPrefBoolean(fullScreenMode, this.applicationContext)){

            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        }

        // Получаем признак режима работы Activity
        isDocumentSend =
                intent.getBooleanExtra(IS_DOCUMENT_SEND, false)

        // Устанавливаем Toolbar
        setSupportActionBar(main_toolbar)
        // Собираем Toolbar
        main_toolbar.post {

            // The posted block runs on a later pass of the UI thread's queue; the !! relies on
            // setSupportActionBar having been called with main_toolbar just before.
            supportActionBar!!.let {

                it.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                it.setDisplayHomeAsUpEnabled(true)

                // The title follows the mode: true gives useful documents, false gives recent
                // changes.
                it.title = if (isDocumentSend) { "Полезные документы" }
                else { "Последние изменения" }

            }

        }

        // Принимаем сообщения об изменении шрифтов
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateFontReceiver,
            IntentFilter(this.applicationContext.getString(R.string.update_font_receiver)))

        // Устанавливаем LayoutManager для RecyclerView
        linksRecycler.layoutManager =
            LinearLayoutManager(this.applicationContext)

        // Загружаем документы в зависимости от режима
        beginLoad()

    }

    private fun beginLoad(){

        // Массив для хранения ссылок
        val links =
            if (isDocumentSend) { getAllGoodDocuments(this.applicationContext) }
            else { getAllChanges(this.applicationContext) }

        // Если там ничего нет, показываем заглушку
        if (links.isEmpty()){

            // Clearing the adapter empties any list shown before, and passing 0 shows the
            // placeholder instead of the recycler.
            adapter = null
            linksRecycler.adapter = adapter
            checkNothingVisible(0)

        }else{
            // Если там что-то есть, то создаем её

            val onLinkClickListener = object: OnLinkClickListener{

                override fun onClick(linkClass: LinkClass) {

                    // The mode is read when the click happens, so a useful document opens as
                    // DOCUMENT and a change as CHANGE, identified by the link's guid under
                    // CONTENT_GUID.
                    startActivity(Intent(this@LinksActivity.applicationContext, DocumentActivity::class.java)
                        .putExtra("CONTENT_GUID", linkClass.guid)
                        .putExtra("DOCUMENT_TYPE", if (isDocumentSend)
                        { DocumentTypeEnum.DOCUMENT } else { DocumentTypeEnum.CHANGE } ))
                }

            }

            adapter = LinksAdapter(links, onLinkClickListener, this.applicationContext)
            linksRecycler.adapter = adapter
            // For a non-empty list the count comes from the adapter, so a list of 5 links passes 5
            // and shows the recycler.
            adapter?.let { checkNothingVisible(it.itemCount) }

        }

    }

    // Метод, проверяющий видимость ссылок или заглушки
    private fun checkNothingVisible(items: Int){

        if (items == 0){

            linksRecycler.visibility = View.GONE
            nothingLinks.visibility = View.VISIBLE

        }else{

            nothingLinks.visibility = View.GONE
            linksRecycler.visibility = View.VISIBLE

        }

    }

    // При нажатии назад
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home id is the up arrow enabled in onCreate, and it closes this screen; any other
        // item goes to the default handling.
        return if (item.itemId == android.R.id.home){
            finish()
            true
        }else{
            super.onOptionsItemSelected(item)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the receiver does not stay registered after
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
    }

}
