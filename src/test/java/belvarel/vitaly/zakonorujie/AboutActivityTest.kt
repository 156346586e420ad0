/*
 * Robolectric checks of the about screen's cards and of the product tabs. Each tap is followed by
 * running the main looper's queued work, and then the intent the activity tried to start is read
 * from its shadow. The first test expects store-app addresses. The second registers a browser only
 * for the web addresses and turns on activity checking, so the store intent finds no handler and
 * the screens are expected to open the web page instead.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.activities.AboutActivity
import belvarel.vitaly.zakonorujie.activities.ProductActivity
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper's tasks due within the next second, so dialogs and posted starts
     * complete before the assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * nextStartedActivity removes the intent it returns, so each read sees the next start and not
     * one already checked.
     */
    private fun AppCompatActivity.clickAndOpen(id: Int): Intent {
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun pressPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps the first app of a tab ("Законы" unless told) and says "ДА". */
    private fun openAppPage(products: ProductActivity, tab: Int = 1, rows: Int = 3) {
        products.findViewById<TabLayout>(R.id.productsTab).getTabAt(tab)!!.select()
        idle()
        // Only the page of the selected tab is resumed; single fails if none or several are.
        val list = products.supportFragmentManager.fragments.single { it.isResumed }.requireView() as RecyclerView
        // The count includes the heading: tab 1 has it plus two apps, 3; tab 2 has it plus one
        // app, 2.
        assertEquals(rows, list.adapter!!.itemCount)
        // Child 0 is the heading, so child 1 is the first app row.
        list.getChildAt(1).performClick()
        pressPositive()
    }

    @Test
    fun aboutCardsStartTheirIntentsAndProductTabsOpenAStorePage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(Uri.parse(app.getString(R.string.privacy_link)), about.clickAndOpen(R.id.privacyCard).data)
        about.findViewById<View>(R.id.rateCard).performClick()
        pressPositive()
        assertEquals(Uri.parse("market://details?id=belvarel.vitaly.zakonorujie"), shadowOf(about).nextStartedActivity.data)

        // Robolectric only records the start, so ProductActivity is built here on its own.
        assertEquals(ProductActivity::class.java.name, about.clickAndOpen(R.id.anotherCard).component!!.className)
        val products = Robolectric.buildActivity(ProductActivity::class.java).setup().get()
        val tabs = products.findViewById<TabLayout>(R.id.productsTab)
        assertEquals(listOf("Тесты", "Законы", "ПДД"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        openAppPage(products)
        // The store page carries the fourth value of the tab's first app row.
        assertEquals(Uri.parse("market://details?id=belvarel.vitaly.zakonorujie"), shadowOf(products).nextStartedActivity.data)
        openAppPage(products, 2, 2)
        assertEquals(Uri.parse("market://details?id=com.example.pdd"), shadowOf(products).nextStartedActivity.data)
    }

    @Test
    fun withoutAStoreAppRateAndAppPageOpenTheWebPage() {
        val rateWeb = app.getString(R.string.http_link)
        val appWeb = "http://play.google.com/store/apps/details?id=belvarel.vitaly.zakonorujie"
        for (link in listOf(rateWeb, appWeb)) {
            val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser)
        }
        // With checking on, starting an intent that nothing resolves throws, so only the two web
        // addresses can open.
        shadowOf(app).checkActivities(true)

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.rateCard).performClick()
        pressPositive()
        assertEquals(Uri.parse(rateWeb), shadowOf(about).nextStartedActivity.data)

        val products = Robolectric.buildActivity(ProductActivity::class.java).setup().get()
        openAppPage(products)
        assertEquals(Uri.parse(appWeb), shadowOf(products).nextStartedActivity.data)
    }
}
