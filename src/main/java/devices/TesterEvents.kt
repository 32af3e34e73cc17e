/*
 * Keeps a process-wide list of callbacks and hands each published records value to every callback,
 * in the order they subscribed.
 */
package devices

/** Delivers the records a tester sends after requestRecords() to the screens that asked for them. */
object TesterEvents {
    private val listeners = mutableListOf<(Any?) -> Unit>()

    @Synchronized
    fun subscribe(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    /** Called by the device code with the records it received. */
    fun publish(records: Any?) {
        // The list is copied under the lock, so the callbacks run outside it and may subscribe
        // while a publish is running.
        val current = synchronized(this) { listeners.toList() }
        current.forEach { it(records) }
    }
}
