/*
 * Robolectric tests that connect a BlockerManager to standIn and check three things: the values it
 * reads on connection, how it decodes replies, and that a frame from a cancelled test is dropped.
 * Packets reach the test through a listener in the shared BleListenerRegistry, and all waiting
 * goes through DeviceRig.waitFor and DeviceRig.pass.
 */
package app.bluetooth

import android.view.View
import app.bluetooth.DeviceRig.waitFor
import app.core.CaptureState
import app.core.ConnectionState
import app.core.SnackbarHelper
import java.time.LocalDateTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.BlockerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlockerManagerTest {
    /**
     * A copy-on-write list, since packets may arrive from other threads while the test thread
     * searches it.
     */
    private val packets = CopyOnWriteArrayList<ByteArray>()
    private val listener: (ByteArray) -> Unit = { packets.add(it) }
    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)
    private val code = byteArrayOf(0x12, 0x34, 0x56, 0x78, 0x9A.toByte(), 0xBC.toByte(), 0xDE.toByte(), 0xF0.toByte())
    private val standIn = BlockerStandIn(address, linkPin = "1", unlockPin = "4096", unlockCode = code)

    /**
     * The registry outlives each test, so the listener is removed to keep packets from reaching
     * the next test.
     */
    @After
    fun unregister() = BleListenerRegistry.removeListener(listener)

    /** Connects the blocker the way MainActivity does after a scan. */
    private fun connect(): BlockerManager {
        val bluetoothDevice = DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", standIn)
        val blocker = BlockerManager(DeviceRig.context, SnackbarHelper(DeviceRig.context, View(DeviceRig.context)))
        BleListenerRegistry.addListener(listener)
        blocker.connect(bluetoothDevice)
        // Connection completes asynchronously, so the test waits for the Connected state before
        // using the manager.
        waitFor { blocker.state.value == ConnectionState.Connected }
        return blocker
    }

    /**
     * Reads four bytes from index 11, low byte first: 08 00 00 10 gives 0x10000008.
     */
    private fun statusFlags(packet: ByteArray) =
        (packet[11].toInt() and 0xFF) or ((packet[12].toInt() and 0xFF) shl 8) or
            ((packet[13].toInt() and 0xFF) shl 16) or ((packet[14].toInt() and 0xFF) shl 24)

    @Test
    fun blockerConnectsWithItsSettingsAndReportsItsState() {
        // These are set before connecting so that the values read during connection already see
        // them.
        standIn.lockModeByte = 0x80
        standIn.flags = 0x10000008
        val blocker = connect()
        assertEquals("SN: 214365070000", blocker.serialNumber.value)
        assertEquals("ММ-ПАК-СИ3", blocker.deviceName)
        assertFalse(BlockerManager.lockMode)

        blocker.requestBlockerState()
        // The first packet with 0x41 at index 8 is the one checked.
        waitFor { packets.any { it[8] == 0x41.toByte() } }
        assertEquals(0x10000008, statusFlags(packets.first { it[8] == 0x41.toByte() }))
    }

    /**
     * Reads two bytes from index 11, high byte first, unlike statusFlags: 20 91 gives 0x2091.
     */
    private fun code(packet: ByteArray) = (packet[11].toInt() and 0xFF) shl 8 or (packet[12].toInt() and 0xFF)

    @Test
    fun blockerReportsItsClockAndATesterSwitchedOnStartsTheTest() {
        val blocker = connect()
        // 2026-12-16 09:30, two decimal digits a byte (yyMMddHHmm).
        standIn.reply(0x81, 0x01FF, byteArrayOf(0x26, 0x12, 0x16, 0x09, 0x30))
        waitFor { blocker.deviceTime.value != null }
        assertEquals(LocalDateTime.of(2026, 12, 16, 9, 30), blocker.deviceTime.value)

        standIn.reply(0x81, 0x0E91, byteArrayOf(1))
        waitFor { blocker.testState.value == CaptureState.Blow }
    }

    @Test
    fun frameOfACancelledTestThatArrivesBeforeTheResetIsAcknowledgedIsIgnored() {
        val blocker = connect()
        blocker.startTest()
        waitFor { blocker.testState.value == CaptureState.Blow }
        // The blocker is busy when the test is cancelled: the breath it already took reaches the
        // app before the reset does.
        val busy = CountDownLatch(1)
        // The latch holds up the work given to standIn.later until countDown, so the breath and
        // the cancel are both pending at once.
        standIn.later { busy.await() }
        standIn.blow(0.5)
        blocker.cancel()
        // The pause lets the cancel go out while standIn is still held.
        DeviceRig.pass(50)
        busy.countDown()
        waitFor { packets.any { it[8] == 0x84.toByte() && code(it) == 0x2091 } }
        // After the packet with code 0x2091 shows up, a further pause leaves time for a late frame
        // to be processed before the checks.
        DeviceRig.pass(100)
        assertNotEquals(CaptureState.Result, blocker.testState.value)
        assertEquals(0.0, blocker.weight.value!!, 0.0)
    }
}
