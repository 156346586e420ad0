/*
 * Runs the app's start screen: it shows the current document's short name and change dates, a
 * marker for unseen changes, a side drawer and a row of buttons that open the other screens, and
 * dialogs for rating, the no-ads app and leaving. onCreate sets things up in order: layout,
 * database call, background update check, header text, toolbar, then every click handler. The
 * background check shows the marker and checkUpdateCircle clears it, both comparing the database
 * change date with the value stored under CHANGES_PREF. Each dialog is kept in one field so
 * onDestroy can dismiss it.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import java.text.DateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import com.google.android.gms.ads.MobileAds

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.NavigationAdapter
import belvarel.vitaly.zakonorujie.adapters.getNavigationItems
import belvarel.vitaly.zakonorujie.classes.NavigationClass
import belvarel.vitaly.zakonorujie.listeners.OnNavigationClickListener
import belvarel.vitaly.zakonorujie.services.getDatabaseActual
import belvarel.vitaly.zakonorujie.services.getDateUpdate
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getSharedPrefLong
import belvarel.vitaly.zakonorujie.services.phantomCreateDb
import belvarel.vitaly.zakonorujie.services.setSharedPrefLong

class MainActivity : AppCompatActivity() {

    /**
     * Double-back state: false means the next back press only warns, true means it closes; only
     * onResume sets it back to false.
     */
    private var exitEnable: Boolean = false
    /**
     * Holds the most recently created dialog from noAdsLink, likeOrNot or onBackPressed, so
     * onDestroy can dismiss whichever one may still be on screen.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set first, because every synthetic view reference below
        // (updateCircle, appBigName, mainDrawer and the buttons) looks its view up in this layout.
        setContentView(R.layout.activity_main)

        // Called before getDateUpdate and getDatabaseActual, so it runs ahead of every database
        // read in this method.
        phantomCreateDb(applicationContext)

        // The marker starts hidden and only the background check below can show it, so it stays
        // hidden when the dates match or no change date is found.
        updateCircle.visibility = View.GONE

        // Show the update marker when the stored change date differs from the database one
        doAsync {
            // The ads library is initialised off the main thread, in the same background block as
            // the date read.
            MobileAds.initialize(this@MainActivity)

            val dateUpdate = getDateUpdate(applicationContext)

            if (dateUpdate != null) {
                // Example: if 1000 is stored under CHANGES_PREF and the database date's time is
                // 2000, the marker is shown; once checkUpdateCircle stores 2000, later launches
                // keep it hidden.
                if (dateUpdate.time != getSharedPrefLong(applicationContext.getString(R.string.CHANGES_PREF), applicationContext)) {
                    // Views may only be touched on the main thread, so the visibility change is
                    // posted back there.
                    uiThread {
                        it.findViewById<TextView>(R.id.updateCircle).visibility = View.VISIBLE
                    }
                }
            }
        }


        val databaseActual = getDatabaseActual(applicationContext)

        // With no database record, the header shows only an error text and appBigName keeps its
        // layout value.
        if (databaseActual == null)
            appChangeName.text = "ошибка загрузки данных"

        if (databaseActual != null) {
            appBigName.text = databaseActual.shortName
            // Both dates use the short date style of the device's default locale.
            appChangeName.text = "(с последними изменениями от ${DateFormat.getDateInstance(DateFormat.SHORT).format(databaseActual.dateChange)}, вступили в силу ${DateFormat.getDateInstance(DateFormat.SHORT).format(databaseActual.dateEnter)})"

        }

        setSupportActionBar(main_toolbar)

        // supportActionBar is non-null here because setSupportActionBar ran just above; the title,
        // menu icon and subtitle are applied in a posted task that runs after onCreate returns.
        main_toolbar.post {
            supportActionBar!!.title = getString(R.string.app_name)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_menu)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.subtitle = "Версия 2.1.1"
        }

        mainNavigationMenu.setHasFixedSize(true)
        mainNavigationMenu.layoutManager = LinearLayoutManager(applicationContext)

        mainNavigationMenu.adapter = NavigationAdapter(getNavigationItems(), applicationContext, object : OnNavigationClickListener {
            override fun onClick(navigationClass: NavigationClass) {
                // Positive numbers open the main sections and close the drawer; negative numbers
                // are the extra items. Numbers with no branch do nothing.
                when (navigationClass.number) {
                    1 -> {
                        startActivity(Intent(applicationContext, ContentActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    2 -> {
                        startActivity(Intent(applicationContext, FavoriteActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    3 -> {
                        startActivity(Intent(applicationContext, HistoryActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    4 -> {
                        startActivity(Intent(applicationContext, SearchActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    5 -> {
                        // Item 5 opens the same LinksActivity as item 7 but adds IS_DOCUMENT_SEND
                        // = true, so that screen receives the flag.
                        startActivity(Intent(applicationContext, LinksActivity::class.java).putExtra("IS_DOCUMENT_SEND", true))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    6 -> {
                        startActivity(Intent(applicationContext, NoteActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    7 -> {
                        // Clearing the marker before opening the changes screen stores the current
                        // change date, so the marker does not return on the next launch.
                        checkUpdateCircle()
                        startActivity(Intent(applicationContext, LinksActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    -1 -> {
                        startActivity(Intent(applicationContext, SettingsActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    -2 -> likeOrNot()
                    -3 -> {
                        startActivity(Intent(applicationContext, ProductActivity::class.java))
                        mainDrawer.closeDrawer(GravityCompat.START)
                    }
                    -4 -> noAdsLink()
                }
            }

        })


        // The bottom buttons repeat drawer items 1, 2, 3, 4, 6, 7 and -2 and add prikazOpen,
        // without any drawer to close.
        articlesButton.setOnClickListener {
            startActivity(Intent(applicationContext, ContentActivity::class.java))
        }

        favoriteButton.setOnClickListener {
            startActivity(Intent(applicationContext, FavoriteActivity::class.java))
        }

        historyButton.setOnClickListener {
            startActivity(Intent(applicationContext, HistoryActivity::class.java))
        }

        searchBottom.setOnClickListener {
            startActivity(Intent(applicationContext, SearchActivity::class.java))
        }

        editBottom.setOnClickListener {
            startActivity(Intent(applicationContext, NoteActivity::class.java))
        }

        updatesBottom.setOnClickListener {
            checkUpdateCircle()
            startActivity(Intent(applicationContext, LinksActivity::class.java))
        }

        likeBottom.setOnClickListener {
            likeOrNot()
        }

        prikazButton.setOnClickListener {
            prikazOpen()
        }

    }

    private fun prikazOpen() {
        val uri = Uri.parse(getString(R.string.market_prikaz_link))
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        // Any failure to start the store intent, such as no app handling its URI, falls back to
        // opening the web link in a browser.
        try {
            startActivity(goToMarket)
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prikaz_link))))
        }
    }


    private fun noAdsLink() {
        // A launch intent exists only when the package named here is installed, so it picks which
        // of the two dialogs below is shown.
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage("com.example.zakonorujienoads")

        if (launchIntent != null) {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Открыть приложение ФЗ об оружии (без рекламы)?")

            // Starts the installed app directly with its own launch intent.
            builder.setPositiveButton("ДА") { _, _ ->
                startActivity(launchIntent)
            }

            builder.setNegativeButton("НЕТ") { _, _ -> }

            dialog = builder.create()

            if (dialog != null) {
                (dialog as AlertDialog).show()
            }

        } else {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Открыть страницу приложения ФЗ об оружии (без рекламы) в магазине Google Play?")

            builder.setPositiveButton("ДА") { _, _ ->
                val uri = Uri.parse(getString(R.string.market_noads_link))
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                // Same fallback as in prikazOpen: if the store URI cannot be opened, the web link
                // is used instead.
                try {
                    startActivity(goToMarket)
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_noads_link))))
                }

            }

            builder.setNegativeButton("НЕТ") { _, _ -> }

            dialog = builder.create()

            if (dialog != null) {
                (dialog as AlertDialog).show()
            }

        }

    }

    private fun checkUpdateCircle() {

        // Only acts while the marker is visible, so pressing the changes item with no unseen
        // changes writes nothing.
        if (updateCircle.visibility == View.VISIBLE) {

            val dateUpdate = getDateUpdate(applicationContext)

            // If no change date can be read, nothing is stored and the marker stays visible.
            if (dateUpdate != null) {
                setSharedPrefLong(applicationContext.getString(R.string.CHANGES_PREF), dateUpdate.time, applicationContext)

                updateCircle.visibility = View.GONE
            }

        }

    }


    private fun likeOrNot() {

        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Пожалуйста, оцените приложение")
        builder.setMessage("Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")

        // The positive button opens the app's store page, falling back to the web link when the
        // store URI cannot be handled.
        builder.setPositiveButton("ОЦЕНИТЬ") { _, _ ->
            val uri = Uri.parse(getString(R.string.market_link))
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

            try {
                startActivity(goToMarket)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_link))))
            }

        }

        // The neutral button starts an email with the feedback address and a subject naming the
        // app; there is no negative button, so the dialog can only be cancelled by back or by
        // tapping outside.
        builder.setNeutralButton("НЕ ПОНРАВИЛОСЬ") { _, _ ->
            val emailIntent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
            val emailText = String.format(
                    Locale.getDefault(),
                    "Приложение не понравилось, ${getString(R.string.app_name)}, версия - 2.1.1")
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailText)
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                startActivity(Intent.createChooser(emailIntent, "Отправить email..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT).show()
            }
        }

        dialog = builder.create()

        if (dialog != null) {
            (dialog as AlertDialog).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true so the event is consumed; unknown items go to the default
        // handling.
        return when (item.itemId) {
            R.id.action_apps -> {
                startActivity(Intent(applicationContext, ProductActivity::class.java))
                true
            }
            R.id.action_about -> {
                startActivity(Intent(applicationContext, AboutActivity::class.java))
                true
            }
            R.id.action_ads -> {
                noAdsLink()
                true
            }
            // The toolbar's home icon was set to the menu icon in onCreate, so here it toggles the
            // drawer instead of navigating up.
            android.R.id.home -> {
                if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                    mainDrawer.closeDrawer(GravityCompat.START)
                } else {
                    mainDrawer.openDrawer(GravityCompat.START)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // An open drawer takes the back press for itself: it is closed and nothing else happens.
        // Errors while checking the drawer are only logged, and the exit logic then runs as usual.
        try {
            if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                mainDrawer.closeDrawer(GravityCompat.START)
                return
            }
        } catch (ex: Exception) {
            Log.d("TISOHRANA", "Ошибка закрытия главного меню", ex)
        }

        // When EXIT_PREF is true, leaving needs two back presses: the first sets exitEnable and
        // shows a toast, the second finishes. Because only onResume resets the flag, the two
        // presses may be any time apart while the screen stays in front.
        if (getSharedPrefBoolean(getString(R.string.EXIT_PREF), applicationContext)) {
            if (exitEnable) {
                closeApp()
            } else {
                exitEnable = true
                Toast.makeText(this, "Нажмите снова, чтобы выйти", Toast.LENGTH_SHORT).show()
            }
        } else {
            // When EXIT_PREF is false, a confirm dialog asks first; its "Нет" button has no
            // listener and just closes it.
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выйти из приложения?")

            builder.setPositiveButton("Да") { _, _ ->
                closeApp()
            }

            builder.setNegativeButton("Нет", null)

            dialog = builder.create()

            if (dialog != null) {
                (dialog as AlertDialog).show()
            } else {
                // Default back handling is used only if no dialog was created.
                super.onBackPressed()
            }


        }

    }

    private fun closeApp() {

        // Finishes only this activity; other activities in the task are not touched.
        finish()

    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return when (keyCode) {
            // The hardware menu key toggles the drawer, and returning true consumes it so the
            // default options menu does not open.
            KeyEvent.KEYCODE_MENU -> {
                try {
                    if (mainDrawer.isDrawerOpen(GravityCompat.START)) {
                        mainDrawer.closeDrawer(GravityCompat.START)
                    } else {
                        mainDrawer.openDrawer(GravityCompat.START)
                    }
                } catch (ex: Exception) {
                    Log.d("TISOHRANA", "Ошибка закрытия/открытия главного меню", ex)
                }

                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The menu key is routed here before default dispatch: down events go to onKeyDown (drawer
        // toggle) and up events to onKeyUp. All other keys, and a null event, take the normal
        // path.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_MENU)
            if (event.action == KeyEvent.ACTION_DOWN) {
                return onKeyDown(event.keyCode, event)
            } else {
                return onKeyUp(event.keyCode, event)
            }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen restarts the double-back count, so a press made before
        // leaving does not count toward exiting.
        exitEnable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the saved dialog when the activity is destroyed keeps a dialog from staying
        // attached to a window that no longer exists.
        dialog?.dismiss()
    }

}
