/*
 * Single no-argument callback, which CompositeEmptyListeners implements to forward to many.
 */
package belvarel.vitaly.zakonorujie.listeners

interface OnEmptyListener {
    fun onEmptyEvent()
}
