// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads): a plain
// placeholder with no ads service behind it; it fetches nothing.
package com.google.android.gms.ads

import android.content.Context

/** A full-screen ad placeholder: a load makes it loaded at once, and show() closes it at once. */
class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
