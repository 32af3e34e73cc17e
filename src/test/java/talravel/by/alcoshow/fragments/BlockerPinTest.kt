package talravel.by.alcoshow.fragments

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.bluetooth.BleListenerRegistry
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import res.R
import standin.devices.BlockerStandIn
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
class BlockerPinTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() = FlowRig.stop()

    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)
    private val code = byteArrayOf(0x12, 0x34, 0x56, 0x78, 0x9A.toByte(), 0xBC.toByte(), 0xDE.toByte(), 0xF0.toByte())

    /** The blocker's frame asking for the operator's PIN (command 23 91, status 0). */
    private fun pinRequest(): ByteArray {
        val head = byteArrayOf(0x68) + address + byteArrayOf(0x68, 0x81.toByte(), 3, 0, 0x23, 0x91.toByte(), 0)
        return head + byteArrayOf(head.sumOf { it.toInt() and 0xFF }.toByte(), 0x16)
    }

    @Test
    fun operatorPinUnblocksTheEngine() {
        val blocker = BlockerStandIn(address, linkPin = "1", unlockPin = "12345678", unlockCode = code).apply { flags = 0 }
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true)
        FlowRig.start()
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.blockerFragment }
        val screen = FlowRig.fragment<BlockerFragment>().requireView()

        BleListenerRegistry.onPacketReceived(pinRequest())
        waitFor(15000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.form_input_field).setText("12345678")
        dialog.findViewById<Button>(R.id.form_secondary_button).performClick()

        waitFor(15000) { !dialog.isShowing }
        waitFor(15000) { screen.findViewById<TextView>(R.id.progressItemSubtitleView).text.toString() == "Можете заводитель двигатель" }
        assertFalse(screen.findViewById<Button>(R.id.pinCodeButton).isShown)
        assertEquals(0x200, blocker.flags and 0x200)
    }
}
