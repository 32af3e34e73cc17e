/*
 * Passes each packet to every registered listener, in the order they were added. The copy-on-write
 * list lets a listener add or remove listeners, itself included, while a packet is being
 * delivered, without breaking the loop.
 */
package app.bluetooth

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one registry of raw BLE packet listeners: both BLE clients hand each received frame to
 * [onPacketReceived], and the screens register their listeners here. Listeners run on the
 * Bluetooth binder thread.
 */
object BleListenerRegistry {
    private val listeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()

    fun addListener(listener: (ByteArray) -> Unit) {
        // Compared by equality, so registering the same lambda object twice still calls it once
        // per packet.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: (ByteArray) -> Unit) {
        listeners.remove(listener)
    }

    fun onPacketReceived(bytes: ByteArray) {
        for (listener in listeners) listener(bytes)
    }
}
