package talravel.by.alcoshow.fragments

import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.bluetooth.UsbScaleReader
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
import talravel.by.alcoshow.fragments.FlowRig.activity
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class ThermometerTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    // A path of its own: a tester read loop left from an earlier test reads the line it opened.
    private val testerPath = "/dev/bus/usb/003/005"

    @After
    fun detach() {
        FlowRig.stop()
        LineDevice.detach(testerPath)
    }

    @Test
    fun readingBelowTheLimitRestartsTheCountdownAndOneAboveStartsTheTest() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        FlowRig.settings("reset_time" to 10f, "temperature_limit" to 35f)
        FlowRig.start()
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }
        // An employee who needs a temperature check goes from the home screen to the thermometer.
        FlowRig.fragment<NewHomeFragment>().applyMode("term_mode")
        val screen = FlowRig.fragment<ThermometerFragment>().requireView()
        // The USB thermometer's reader (UsbScaleReaderTest) runs only on a terminal, behind its
        // activation: the readings are handed to the screen as the reader shares them.
        val measure = { celsius: String -> UsbScaleReader.sharedData.postValue(celsius) }
        val countdown = { screen.findViewById<TextView>(R.id.cameraProgressFourthTextView).text.toString().substringBefore(' ').replace(',', '.').toDouble() }

        DeviceRig.pass(4000)
        assertTrue(countdown() < 7.0)
        measure("34.2")
        waitFor(15000) { countdown() > 9.0 }
        assertEquals(R.id.thermometerFragment, destination)

        measure("36.6")
        waitFor(15000) { screen.findViewById<TextView>(R.id.cameraProgressTextView).text.toString() == "36.6\u00B0C" }
        waitFor(15000) { activity.bleViewModel.device.value?.testState?.value == CaptureState.Blow }
    }
}
