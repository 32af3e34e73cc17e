/*
 * Checks the PIN screen in front of the settings, with pin_code 2468. The settings item in the
 * drawer opens the PIN screen, and four typed digits are judged at once, since the checks follow
 * setText with no button press. 1111 keeps the screen, shows error_pin_code and empties the field,
 * and 2468 opens the terminal settings.
 */
package talravel.by.alcoshow.fragments

import android.widget.EditText
import android.widget.TextView
import app.bluetooth.DeviceRig.waitFor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
class PinCodeTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() = FlowRig.stop()

    @Test
    fun wrongPinIsRefusedAndTheRightOneOpensTheSettings() {
        FlowRig.settings("pin_code" to "2468")
        FlowRig.start()
        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_settings_item, 0)
        waitFor(15000) { destination == R.id.nav_settings }
        val screen = FlowRig.fragment<PinCodeFragment>().requireView()
        val input = screen.findViewById<EditText>(R.id.pinInput)

        input.setText("1111")
        assertEquals(R.id.nav_settings, destination)
        assertEquals(FlowRig.app.getString(R.string.error_pin_code), screen.findViewById<TextView>(R.id.messageText).text.toString())
        assertEquals("", input.text.toString())

        input.setText("2468")
        waitFor(15000) { destination == R.id.terminalSettingsFragment }
    }
}
