package app.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class BleListenerRegistryTest {
    @Test
    fun packetReachesEveryRegisteredListener() {
        val blockerScreen = mutableListOf<ByteArray>()
        val authScreen = mutableListOf<ByteArray>()
        val blockerListener: (ByteArray) -> Unit = { blockerScreen.add(it) }
        val authListener: (ByteArray) -> Unit = { authScreen.add(it) }
        BleListenerRegistry.addListener(blockerListener)
        BleListenerRegistry.addReadListener(authListener)
        val packet = byteArrayOf(0x68, 1, 2, 3, 4, 5, 6, 0x68, 0x41, 4, 0, 8, 0, 0, 0, 0x2F, 0x16)

        BleListenerRegistry.onPacketReceived(packet)
        BleListenerRegistry.removeListener(blockerListener)
        BleListenerRegistry.unregister(authListener)
        BleListenerRegistry.onPacketReceived(packet)

        assertArrayEquals(arrayOf(packet), blockerScreen.toTypedArray())
        assertArrayEquals(arrayOf(packet), authScreen.toTypedArray())
    }
}
