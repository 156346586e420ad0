/*
 * Fans one onEmptyEvent call out to every registered listener in registration order, and a
 * listener registered twice is called twice.
 */
package belvarel.vitaly.zakonorujie.listeners

class CompositeEmptyListeners : OnEmptyListener {
    private val list = mutableListOf<OnEmptyListener>()

    override fun onEmptyEvent() {
        list.forEach { listener -> listener.onEmptyEvent() }
    }

    fun registerListener(listener: OnEmptyListener) {
        list.add(listener)
    }
}
