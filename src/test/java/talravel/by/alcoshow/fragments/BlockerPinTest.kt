package talravel.by.alcoshow.fragments

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.bluetooth.BleListenerRegistry
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    /**
     * Set once a refusal is seen and never reset; JUnit makes a new instance per test, so each
     * test starts false.
     */
    private val refused = AtomicBoolean()
    /** The blocker's answer to a PIN it refuses (84 00 91 00). */
    private val refusals: (ByteArray) -> Unit = {
        if (it[8] == 0x84.toByte() && it[11] == 0.toByte() && it[12] == 0x91.toByte() && it[13] == 0.toByte()) refused.set(true)
    }

    @After
    fun stop() {
        BleListenerRegistry.removeListener(refusals)
        FlowRig.stop()
    }

    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)
    private val code = byteArrayOf(0x12, 0x34, 0x56, 0x78, 0x9A.toByte(), 0xBC.toByte(), 0xDE.toByte(), 0xF0.toByte())

    @Test
    fun operatorPinUnblocksTheEngine() {
        // Flags start at 0, so bit 0x200 is clear before any PIN is sent.
        val blocker = BlockerStandIn(address, linkPin = "1", unlockPin = "12345678", unlockCode = code).apply { flags = 0 }
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true)
        FlowRig.start()
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.blockerFragment }
        val screen = FlowRig.fragment<BlockerFragment>().requireView()

        // The blocker answers "Ввести пин-код" with its PIN request, which opens the dialog.
        screen.findViewById<Button>(R.id.pinCodeButton).performClick()
        waitFor(15000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val pin = dialog.findViewById<EditText>(R.id.form_input_field)
        val submit = dialog.findViewById<Button>(R.id.form_secondary_button)
        assertTrue(dialog.findViewById<TextView>(R.id.form_title_text).text.startsWith("Свяжитесь с оператором для получения пин-кода"))

        // The listener is added only now, so earlier frames cannot set refused.
        BleListenerRegistry.addListener(refusals)
        // A wrong PIN first: it must be refused while the dialog stays open.
        pin.setText("87654321")
        submit.performClick()
        waitFor(15000) { refused.get() }
        // Gives the app time after the refusal, so a dialog that closed late would fail the check.
        DeviceRig.pass(500)
        assertTrue(dialog.isShowing)
        assertEquals(0, blocker.flags and 0x200)

        // The right PIN closes the dialog and hides the PIN button.
        pin.setText("12345678")
        submit.performClick()
        waitFor(15000) { !dialog.isShowing }
        waitFor(15000) { screen.findViewById<TextView>(R.id.progressItemSubtitleView).text.toString() == "Можете заводитель двигатель" }
        assertFalse(screen.findViewById<Button>(R.id.pinCodeButton).isShown)
        assertEquals(0x200, blocker.flags and 0x200)
    }
}
