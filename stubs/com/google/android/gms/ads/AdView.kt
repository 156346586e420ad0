// Stand-in for the Google Mobile Ads SDK's banner AdView (com.google.android.gms.ads): a plain
// blank view with no ads service behind it; it fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** A blank banner placeholder; a load completes at once and reports onAdLoaded. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adListener: AdListener? = null

    /** The Java-style setter form that some callers use. */
    @JvmName("setAdListenerCall")
    fun setAdListener(listener: AdListener?) {
        adListener = listener
    }

    fun loadAd(request: AdRequest) {
        adListener?.onAdLoaded()
    }

    /** View.VISIBLE, readable through this class as callers write it (AdView.VISIBLE). */
    companion object {
        const val VISIBLE = View.VISIBLE
    }
}
