/*
 * Checks the ad spacing kept under the SAVE_ADS_INTERVAL preference. isAdsTime refuses a show
 * thirty seconds after the stored time and allows one after sixty-one, writing the current time
 * when it allows. The article screen shows its banner, and leaving it goes through the same check.
 */
package belvarel.vitaly.zakonorujie

import android.content.Intent
import android.view.View
import belvarel.vitaly.zakonorujie.activities.ArticleActivity
import belvarel.vitaly.zakonorujie.services.getSharedPrefLong
import belvarel.vitaly.zakonorujie.services.isAdsTime
import belvarel.vitaly.zakonorujie.services.setSharedPrefLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val lastShown = context.getString(R.string.SAVE_ADS_INTERVAL)
    private fun stored() = getSharedPrefLong(lastShown, context)
    private fun article() = Robolectric.buildActivity(ArticleActivity::class.java, Intent(context, ArticleActivity::class.java)
            .putExtra(ArticleActivity.ARTICLE_GUID, "a0000000-0000-4000-8000-000000000001")).setup().get()

    @Test
    fun articleShowsBannerAndLeavingShowsInterstitialAtMostOncePerMinute() {
        val article = article()
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.adViewArticle).visibility)
        // Leaving with no recent show stores a fresh time, the sign that the interstitial was
        // allowed.
        article.onBackPressed()
        assertTrue(System.currentTimeMillis() - stored() < 5_000)
        // Shown 30 s ago: leaving again shows nothing, so the time stays
        val recent = System.currentTimeMillis() - 30_000
        setSharedPrefLong(lastShown, recent, context)
        article().onBackPressed()
        assertEquals(recent, stored())
    }

    @Test
    fun isAdsTimeSpacesShowsBySixtySeconds() {
        // Nothing is stored yet in a fresh test app, so the first call allows a show.
        assertTrue(isAdsTime(context))
        val now = stored()
        assertTrue(System.currentTimeMillis() - now < 5_000)
        setSharedPrefLong(lastShown, now - 30_000, context)
        assertFalse(isAdsTime(context))
        // A refused call leaves the stored time as it was.
        assertEquals(now - 30_000, stored())
        setSharedPrefLong(lastShown, now - 61_000, context)
        // 61 s exceeds the 60 s gap, so this call allows and stores the current time.
        assertTrue(isAdsTime(context))
        // Just shown: the next call within the same second must not allow another
        assertFalse(isAdsTime(context))
    }
}
