// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads): a plain
// placeholder with no ads service behind it; it fetches nothing.
package com.google.android.gms.ads

/** Ad callbacks; the app overrides the ones it needs. */
open class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdClosed() {
    }
}
