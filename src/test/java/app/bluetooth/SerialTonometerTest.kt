/*
 * Runs SerialTonometer against a TonometerStandIn attached as /dev/ttyS9, with the device's output
 * cut into pieces of a chosen size. A full measurement must still be parsed. Each test opens the
 * port, polls with sendCondition, waits for Connected and starts. It measures only after "BM" has
 * been posted and reads the result once "RB" has been posted.
 */
package app.bluetooth

import app.bluetooth.DeviceRig.waitFor
import app.core.ConnectionState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.LineDevice
import standin.devices.TonometerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SerialTonometerTest {
    /**
     * JUnit creates a new instance for every test, so each test has its own TonometerStandIn and
     * message list.
     */
    private val standIn = TonometerStandIn()
    /**
     * A CopyOnWriteArrayList, so the in checks inside waitFor iterate over a snapshot even while
     * the observer appends.
     */
    private val messages = CopyOnWriteArrayList<String>()

    /**
     * Detaching after each test means the next test's attach of /dev/ttyS9 starts with nothing
     * left from this one.
     */
    @After
    fun detach() = LineDevice.detach("/dev/ttyS9")

    /** A result split across reads, from the tonometer opened, polled and started as the med screens do. */
    @Test
    fun resultSplitAcrossReadsIsJoined() = measureInChunksOf(20)

    /** The same with pieces no longer than a reply: the replies and frames are still joined. */
    @Test
    fun repliesAndResultInPiecesOfFourBytesAreJoined() = measureInChunksOf(4)

    private fun measureInChunksOf(chunk: Int) {
        // Set before attaching, so even the first replies arrive in pieces of this size.
        standIn.chunk = chunk
        LineDevice.attach("/dev/ttyS9", standIn)
        val tonometer = SerialTonometer(DeviceRig.context)
        tonometer.messages.observeForever { messages.add(it) }
        tonometer.open()
        tonometer.sendCondition()
        waitFor { tonometer.connectionState.value == ConnectionState.Connected }
        tonometer.sendStart()
        waitFor { "BM" in messages }
        // The values 135, 90 and 64 come back as the strings "135/90" and "64".
        standIn.measure(135, 90, 64)
        waitFor { "RB" in messages }
        assertEquals("135/90", tonometer.bloodPressure)
        assertEquals("64", tonometer.pulse)
    }
}
