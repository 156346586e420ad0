package belvarel.vitaly.zakonorujie

import androidx.recyclerview.widget.RecyclerView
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

/** Creates and binds the holder of row [i] of the recycler's adapter, as the recycler would. */
@Suppress("UNCHECKED_CAST")
fun <H : RecyclerView.ViewHolder> boundRow(recycler: RecyclerView, i: Int): H = recycler.adapter!!.let { a ->
    a.createViewHolder(recycler, a.getItemViewType(i)).also { a.bindViewHolder(it, i) } } as H
