// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads): a plain
// placeholder with no ads service behind it; it fetches nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Nothing to set up: there is no ads service. */
    @JvmStatic
    fun initialize(context: Context) {
    }
}
