package belvarel.vitaly.zakonorujie.activities

import com.google.android.gms.ads.InterstitialAd
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound to one activity; get and set read and write its mInterstitialAd.
 */
internal class InterstitialAdProperty(activity: ArticleActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as ArticleActivity).mInterstitialAd
    }

    /**
     * A null or non-InterstitialAd value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as ArticleActivity).mInterstitialAd = value as InterstitialAd
    }

    override val name: String
        get() = "mInterstitialAd"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ArticleActivity::class.java)
    }

    /**
     * JVM descriptor of the property getter.
     */
    override fun getSignature(): String {
        return "getMInterstitialAd()Lcom/google/android/gms/ads/InterstitialAd;"
    }
}
