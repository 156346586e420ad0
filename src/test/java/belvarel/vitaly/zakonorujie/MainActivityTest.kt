/*
 * Checks the main screen from a launcher start: the launcher intent must resolve to exactly one
 * activity, which shows the law's name and change dates. An update marker appears while the stored
 * change date differs from the database's. The second test taps the latest-changes button, which
 * opens LinksActivity and hides the marker for later starts. It then checks both behaviours of
 * back: a confirm dialog by default, and a double press once the exit preference is set and read
 * again on resume.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonorujie.activities.LinksActivity
import belvarel.vitaly.zakonorujie.activities.MainActivity
import belvarel.vitaly.zakonorujie.services.setSharedPrefBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app the way a launcher does; the README's start command runs this test. */
    @Test
    fun launcherStartsMainScreenWithLawNameAndDates() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the test if the manifest gives no launcher activity or more than one; the
        // class comes from the manifest rather than being named here.
        val info = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(activityClass, launcher.setClassName(context, info.name)).setup().get()

        val name = activity.findViewById<TextView>(R.id.appBigName).text.toString()
        val dates = activity.findViewById<TextView>(R.id.appChangeName).text.toString()
        // Prints the resolved class and both texts to the test output.
        println("${info.name}: $name $dates")
        assertEquals("Закон об оружии", name)
        // Only the fixed parts of the sentence are checked, so the dates themselves can change
        // with the database.
        assertTrue(dates, dates.startsWith("(с последними изменениями от ") && dates.contains(", вступили в силу "))
        // The stored change date differs from the database's on first start: the marker shows
        waitUntil { activity.findViewById<View>(R.id.updateCircle).visibility == View.VISIBLE }
    }

    @Test
    fun latestChangesClearTheMarkerAndBackAsksOrNeedsTwoPresses() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val marker = activity.findViewById<View>(R.id.updateCircle)
        // The marker is set from background work, so the test waits for it before tapping.
        waitUntil { marker.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.updatesBottom).performClick()
        assertEquals(LinksActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, marker.visibility)
        // The stored change date now matches: a new start keeps the marker hidden
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sleep gives the new activity's background work time to post back; waitUntil with a
        // true condition then idles the main looper once, so any marker change is applied before
        // the check.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(View.GONE, again.findViewById<View>(R.id.updateCircle).visibility)

        activity.onBackPressed()
        // By default back raises a confirmation dialog and leaves the activity running.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertFalse(activity.isFinishing)
        // Storing the preference alone is not enough; the activity picks it up again through the
        // pause and resume that follow.
        setSharedPrefBoolean(activity.getString(R.string.EXIT_PREF), true, activity)
        controller.pause().resume()
        // With the preference on, the first press only arms the exit and the second one finishes
        // the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
