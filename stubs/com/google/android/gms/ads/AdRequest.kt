// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads): a plain
// placeholder with no ads service behind it; it fetches nothing.
package com.google.android.gms.ads

/** An empty request: the stand-in ads load the same blank placeholder for any request. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
