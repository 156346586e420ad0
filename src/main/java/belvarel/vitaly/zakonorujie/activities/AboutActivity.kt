/*
 * An "About" screen that links the user to email, a store rating dialog, another in-app screen and
 * two web pages. In onCreate it optionally switches to fullscreen based on a saved preference,
 * sets up a toolbar with a back arrow, and attaches click listeners to the cards. The email and
 * rate cards share the blockClick flag: a tap sets it, and unBlock clears it after a delay taken
 * from resources. onResume also clears it at once. likeOrNot keeps its dialog in a field so that
 * onDestroy can dismiss it.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Locale
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean

class AboutActivity : AppCompatActivity() {

    /**
     * With the default argument, a bare call sets the block; callers pass false to release it.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Holds the rating dialog so that onDestroy can dismiss it if it is still showing.
     */
    private var dialog: AlertDialog? = null
    /**
     * Checked only by the email and rate cards; the other cards open their targets on every tap.
     */
    private var blockClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        /*Устанавливаем полноэкранный режим, зависит от настроек*/
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        // Posting the action bar setup to the toolbar defers it to a later run on the UI thread
        // instead of doing it inline in onCreate.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "О приложении"
        }
        findViewById<RelativeLayout>(R.id.emailCard).setOnClickListener {
            // The first tap sets the block, and later taps return here until unBlock's delay
            // passes or onResume clears it. This way a quick double tap opens only one chooser.
            if (blockClick) return@setOnClickListener
            blockClickable()
            val emailIntent = Intent(android.content.Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(getString(R.string.email_text))
            )
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT, String.format(
                    Locale.getDefault(),
                    "Сообщение, " + getString(R.string.app_name) +
                            ", версия - 2.1.1"
                )
            )
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // Предлагаем пользователю выбрать email клиент
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Отправить email..."
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                val toast =
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT)
                toast.show()
            }
            // The release is scheduled for later rather than done now, so taps made while the
            // chooser is opening are still ignored.
            unBlock()
        }
        findViewById<RelativeLayout>(R.id.rateCard).setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()
            // likeOrNot only shows the dialog and returns, so the delayed release starts whether
            // or not the user picks a button.
            likeOrNot()
            unBlock()
        }
        findViewById<RelativeLayout>(R.id.anotherCard).setOnClickListener {
            startActivity(Intent(applicationContext, ProductActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.privacyCard).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(applicationContext.getString(R.string.privacy_link))
                )
            )
        }
        findViewById<RelativeLayout>(R.id.pravoCard).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(applicationContext.getString(R.string.oficial_pravo_link))
                )
            )
        }
    }

    private fun unBlock() {
        // A Handler created without a looper posts to the current thread's looper, here the main
        // thread. The delay resource is read as milliseconds.
        Handler().postDelayed({
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    /**
     * Builds a dialog with two buttons: positive opens the store page, neutral composes a
     * complaint email.
     */
    private fun likeOrNot() {
        /*Предлагаем либо оценить приложение на маркете либо выслать на email свою проблему
        * */
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Пожалуйста, оцените приложение")
        builder.setMessage("Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")
        builder.setPositiveButton("ОЦЕНИТЬ") { _, _ ->
            val uri: Uri = Uri.parse(getString(R.string.market_link))
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: Exception) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.http_link))
                    )
                )
            }
        }

        // Builds the same email as the email card, but with a subject marking the app as disliked.
        builder.setNeutralButton("НЕ ПОНРАВИЛОСЬ") { _, _ ->
            val emailIntent = Intent(android.content.Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(getString(R.string.email_text))
            )
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT, String.format(
                    Locale.getDefault(),
                    "Приложение не понравилось, " +
                            getString(R.string.app_name) +
                            ", версия - 2.1.1"
                )
            )
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // Предлагаем пользователю выбрать email клиент
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Отправить email..."
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                val toast =
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        // Stored before show so the lifecycle code can reach it later.
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * The toolbar's back arrow arrives as android.R.id.home and closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the rating dialog if one was created and is still attached to this activity.
        dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Clears any block on return, for example from the email client or the store, even if a
        // delayed release is still pending.
        blockClickable(false)
    }
}
