/*
 * Shows one document or change text, looked up by a GUID from the launching intent, as HTML in a
 * text view whose article links open an article screen. onCreate sets up a banner ad and an
 * interstitial ad, applies optional fullscreen, picks the loader by document type, and fills the
 * toolbar after layout. Font size choices are saved to shared preferences and broadcast locally.
 * This activity listens for that same broadcast, so every open screen registered for it resizes
 * its text. The interstitial is offered on back or up navigation and is reloaded after each close.
 */
package belvarel.vitaly.zakonorujie.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.CustomMovementMethod
import belvarel.vitaly.zakonorujie.classes.DocumentTypeEnum
import belvarel.vitaly.zakonorujie.services.getLinkClass
import belvarel.vitaly.zakonorujie.services.getLinkClassDocument
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.getTextSizeSetting
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.setSharedPrefInt

class DocumentActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra keys: callers put the content GUID as a String and the document type as a
         * serializable DocumentTypeEnum.
         */
        const val CONTENT_GUID: String = "CONTENT_GUID"
        const val DOCUMENT_TYPE: String = "DOCUMENT_TYPE"
    }

    /**
     * Assigned in onCreate before the first requestNewInterstitial call, and read later by
     * showAds.
     */
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Kept so onDestroy can dismiss a font dialog that is still open.
     */
    private var dialog: AlertDialog? = null
    private var contentGuid = ""
    private var docType = DocumentTypeEnum.DOCUMENT
    /**
     * Taken from the loaded item's name; stays empty when the loader returns null. Used as the
     * toolbar subtitle and as the first line of shared text.
     */
    private var subtitle: String = ""
    /**
     * Fires on the update_font_receiver action, including the broadcast this activity sends after
     * a font choice.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        val adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The banner is made visible only once an ad has actually loaded.
                findViewById<AdView>(R.id.adViewDocument).visibility = View.VISIBLE
            }
        }

        findViewById<AdView>(R.id.adViewDocument).adListener = adListener

        findViewById<AdView>(R.id.adViewDocument).loadAd(AdRequest.Builder().build())

        mInterstitialAd = InterstitialAd(this@DocumentActivity).apply {
            adUnitId = getString(R.string.document_fullscreen)

            // Loads a new ad after each close, so a later back or up press can show one again.
            this.adListener = object : AdListener() {
                override fun onAdClosed() {
                    requestNewInterstitial()
                }
            }
        }

        requestNewInterstitial()

        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Keys come from the companion constants.
        contentGuid = intent.getStringExtra(CONTENT_GUID)

        // The type decides which loader below is used for the GUID.
        docType = intent.getSerializableExtra(DOCUMENT_TYPE) as DocumentTypeEnum

        // Both branches set up the text view the same way and differ only in the loader. A null
        // result leaves the view as laid out and the subtitle empty.
        when (docType) {
            DocumentTypeEnum.DOCUMENT -> {
                val doc = getLinkClassDocument(applicationContext, contentGuid)
                if (doc != null) {
                    findViewById<TextView>(R.id.documentTextView).textSize =
                        getTextSizeSetting(applicationContext)

                    findViewById<TextView>(R.id.documentTextView).movementMethod =
                        CustomMovementMethod()

                    findViewById<TextView>(R.id.documentTextView).setTextViewHTMLClickable(doc.data)
                    subtitle = doc.name
                }
            }
            DocumentTypeEnum.CHANGE -> {
                val doc = getLinkClass(applicationContext, contentGuid)
                if (doc != null) {
                    findViewById<TextView>(R.id.documentTextView).textSize =
                        getTextSizeSetting(applicationContext)

                    findViewById<TextView>(R.id.documentTextView).movementMethod =
                        CustomMovementMethod()

                    findViewById<TextView>(R.id.documentTextView).setTextViewHTMLClickable(doc.data)
                    subtitle = doc.name
                }
            }
        }

        setSupportActionBar(findViewById(R.id.main_toolbar))

        // Posting defers the toolbar setup until the view is laid out, and by then the when block
        // above has already set subtitle.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Документация"
            supportActionBar!!.subtitle = subtitle
        }

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this@DocumentActivity).registerReceiver(
            updateFontReceiver, IntentFilter(
                applicationContext.getString(
                    R.string.update_font_receiver
                )
            )
        )
    }

    private fun requestNewInterstitial() {
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun showAds() {
        // Shows the ad only when one is loaded and isAdsTime allows it; otherwise navigation goes
        // on with no ad.
        if (mInterstitialAd.isLoaded && this::mInterstitialAd.isInitialized && isAdsTime(applicationContext)) {
            mInterstitialAd.show()
        }
    }

    /**
     * Parses the HTML and swaps each URLSpan for a ClickableSpan, so taps run makeLinkClickable's
     * handler instead of opening a URL.
     */
    private fun TextView.setTextViewHTMLClickable(html: String) {
        // API 24 and later take an explicit mode; older versions use the deprecated one-argument
        // overload.
        val spans: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }

        // A mutable copy is needed because a Spanned cannot take new spans.
        val strBuilder = SpannableStringBuilder(spans)

        val urls = strBuilder.getSpans(0, spans.length, URLSpan::class.java)

        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }

        this.text = strBuilder
    }

    /**
     * Copies the start, end and flags so the new span covers exactly the same text, then removes
     * the original so only the custom handler reacts to a tap.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)

        val clickable = object : ClickableSpan() {

            override fun onClick(view: View) {
                // Link fields are separated by ';': index 1 is the link type, index 2 the article GUID
                val url: String = span.url
                // For example, "x;3;g1" splits into three parts, so it passes the size check. The
                // value 3 is then parsed and compared with the ARTICLE_LINK resource, and "g1"
                // becomes the GUID.
                val ss = url.split(";")
                if (ss.size > 2) {
                    val type = ss[1].toInt()
                    if (type == applicationContext.resources.getInteger(R.integer.ARTICLE_LINK)) {
                        val guid = ss[2]
                        // A blank GUID makes the tap do nothing.
                        if (!guid.isBlank()) {
                            val articleIntent =
                                Intent(applicationContext, ArticleActivity::class.java)
                            // The GUID is passed under the literal key ARTICLE_GUID.
                            articleIntent.putExtra("ARTICLE_GUID", guid)
                            startActivity(articleIntent)
                        }
                    }
                }
            }
        }

        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.document_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // Runs before the default back handling finishes the activity.
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_share_document -> {
                // The shared text is the subtitle line followed by the plain rendered text. HTML
                // markup and links are already stripped by the span conversion.
                val message = StringBuilder().apply {
                    appendln(subtitle)
                    appendln(findViewById<TextView>(R.id.documentTextView).text)
                }

                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, message.toString())
                    putExtra(
                        Intent.EXTRA_SUBJECT,
                        applicationContext.getString(R.string.app_name)
                    )
                }
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        applicationContext.getString(R.string.app_name)
                    )
                )
                true
            }
            R.id.action_font_document -> {
                val arrayFonSize = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )

                val builder = AlertDialog.Builder(
                    this@DocumentActivity,
                    R.style.AppCompatAlertDialogStyle
                )
                builder.setTitle("Выберите размер")
                builder.setItems(
                    arrayFonSize
                ) { _, position ->
                    if (position in 0..2) {
                        setSharedPrefInt(
                            getString(R.string.FONT_SIZE_PREF),
                            position + 1,
                            applicationContext
                        )

                        // Resizes this screen at once. The broadcast below also reaches this
                        // activity's own receiver, so updateFontView runs again.
                        updateFontView()

                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                            Intent(
                                applicationContext
                                    .getString(R.string.update_font_receiver)
                            )
                        )
                    }
                }
                dialog = builder.create()
                dialog?.show()
                true
            }
            // The toolbar up arrow acts like back: it offers the ad, then finishes.
            android.R.id.home -> {
                showAds()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateFontView() {
        // Reads the stored setting on each call, so it always reflects the last saved choice.
        findViewById<TextView>(R.id.documentTextView).textSize =
            getTextSizeSetting(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses an open dialog and unregisters the receiver added in onCreate.
        dialog?.dismiss()
        LocalBroadcastManager.getInstance(this@DocumentActivity)
            .unregisterReceiver(updateFontReceiver)
    }
}
