/*
 * Feeds frames from a CardReaderStandIn on /dev/ttyS2 through Session's serial port to a
 * FrameCallback. The test checks that a frame with a bad checksum is skipped without losing the
 * frame after it. The callback is set before the port is opened, and close() shuts the session
 * before detaching the device.
 */
package app.frame

import app.bluetooth.DeviceRig.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.CardReaderStandIn
import standin.devices.LineDevice

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionTest {
    private val reader = CardReaderStandIn()
    /**
     * Each entry is a frame type and its data as hex.
     */
    private val cards = CopyOnWriteArrayList<Pair<Int, String>>()
    private val session = Session()

    /** Opens the reader the way MainActivity does. */
    private fun open() {
        LineDevice.attach("/dev/ttyS2", reader)
        // The callback is set before open, so no frame can arrive without a receiver.
        session.setCallback(object : FrameCallback() {
            override fun onFrame(isFin: Boolean, type: Int, data: ByteArray, frame: ByteArray) {
                // Each byte becomes two uppercase hex digits. A negative Byte formats as its
                // unsigned value, so 0xBC gives "BC" and the five bytes below give "0A00BC614E".
                cards.add(type to data.joinToString("") { "%02X".format(it) })
            }
        })
        // The speed is given as the string "115200".
        session.serialPort.open("/dev/ttyS2", "115200")
    }

    @After
    fun close() {
        // The session is closed before the device is detached, so its port stops using the line
        // first.
        session.close()
        LineDevice.detach("/dev/ttyS2")
    }

    @Test
    fun frameWithABadChecksumIsDroppedAndTheNextOneRead() {
        open()
        // In pieces of 5 bytes, frames also arrive split across reads.
        reader.chunk = 5 // frames also arrive split across reads
        // The damaged frame is sent first, so the good frame has to be found after it.
        reader.present(4, byteArrayOf(1, 2, 3, 4), damaged = true)
        reader.present(7, byteArrayOf(0x0A, 0x00, 0xBC.toByte(), 0x61, 0x4E))
        waitFor { cards.isNotEmpty() }
        // Only the type-7 frame arrives: the damaged one added nothing and did not swallow the one
        // after it.
        assertEquals(listOf(7 to "0A00BC614E"), cards.toList())
    }
}
