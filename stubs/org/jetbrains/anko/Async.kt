// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, AnkoAsyncContext, uiThread),
// which no repository serves. A plain stand-in written for this app; it fetches nothing.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

/** Holds the receiver of doAsync weakly, so that a background task does not keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs [task] on a background thread; the returned Future ends with the task and holds its exception. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> { context.task() }
}

/** Runs [f] with the receiver on the main thread, at once when already there; skipped when the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        weakRef.get()?.let(f)
    } else {
        Handler(Looper.getMainLooper()).post { weakRef.get()?.let(f) }
    }
}
