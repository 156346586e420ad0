package belvarel.vitaly.zakonorujie

import org.robolectric.shadows.ShadowLooper

/**
 * The app's doAsync work runs on a background thread and posts back to the main looper: idle the
 * looper until the condition holds (10 s at most).
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    ShadowLooper.idleMainLooper()
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}
