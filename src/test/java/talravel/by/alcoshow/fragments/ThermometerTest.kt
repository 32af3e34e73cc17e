package talravel.by.alcoshow.fragments

import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.core.CaptureState
import app.core.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.E200StandIn
import standin.devices.LineDevice
import standin.devices.ThermometerStandIn
import talravel.by.alcoshow.fragments.TerminalRig.activity
import talravel.by.alcoshow.fragments.TerminalRig.destination

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class ThermometerTest {
    @Before
    fun newProcess() = TerminalRig.newProcess()

    // A path of its own: a tester read loop left from an earlier test reads the line it opened.
    private val testerPath = "/dev/bus/usb/003/005"
    private val thermometerPath = "/dev/bus/usb/002/004"

    @After
    fun detach() {
        LineDevice.detach(testerPath)
        LineDevice.detach(thermometerPath)
    }

    @Test
    fun readingBelowTheLimitRestartsTheCountdownAndOneAboveStartsTheTest() {
        val tester = E200StandIn()
        val thermometer = ThermometerStandIn()
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        DeviceRig.usbDevice(thermometerPath, 6790, "CH340", thermometer)
        TerminalRig.settings("reset_time" to 10f, "temperature_limit" to 35f)
        val controller = TerminalRig.start()
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }
        // An employee who needs a temperature check goes from the home screen to the thermometer.
        TerminalRig.fragment<NewHomeFragment>().applyMode("term_mode")
        val screen = TerminalRig.fragment<ThermometerFragment>().requireView()
        val countdown = { screen.findViewById<TextView>(R.id.cameraProgressFourthTextView).text.toString().substringBefore(' ').replace(',', '.').toDouble() }

        DeviceRig.pass(4000)
        assertTrue(countdown() < 7.0)
        thermometer.measure(34.2)
        waitFor(15000) { countdown() > 9.0 }
        assertEquals(R.id.thermometerFragment, destination)

        thermometer.measure(36.6)
        waitFor(15000) { screen.findViewById<TextView>(R.id.cameraProgressTextView).text.toString() == "36.6\u00B0C" }
        waitFor(15000) { activity.bleViewModel.device.value?.testState?.value == CaptureState.Blow }
        TerminalRig.stop(controller)
    }
}
