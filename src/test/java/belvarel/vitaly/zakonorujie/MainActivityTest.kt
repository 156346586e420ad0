package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app the way a launcher does; the README's start command runs this test. */
    @Test
    fun launcherStartsMainScreenWithLawNameAndDates() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(activityClass, launcher.setClassName(context, info.name)).setup().get()

        val name = activity.findViewById<TextView>(R.id.appBigName).text.toString()
        val dates = activity.findViewById<TextView>(R.id.appChangeName).text.toString()
        println("${info.name}: $name $dates")
        assertEquals("Закон об оружии", name)
        assertTrue(dates, dates.startsWith("(с последними изменениями от ") && dates.contains(", вступили в силу "))
        // The stored change date differs from the database's on first start: the marker shows
        waitUntil { activity.findViewById<View>(R.id.updateCircle).visibility == View.VISIBLE }
    }
}
