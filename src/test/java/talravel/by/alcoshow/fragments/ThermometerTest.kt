/*
 * Checks the temperature step between card login and the breath test. An employee whose card is
 * typed on the home screen is sent to the thermometer screen. A reading below temperature_limit
 * restarts the reset_time countdown, and one above it leads to the test screen, whose result is
 * stored with the card. Readings go straight into UsbScaleReader.sharedData, and the tester and
 * thermometer each have a USB path that is detached after every test.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.bluetooth.UsbScaleReader
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig.activity
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class ThermometerTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    // Paths of their own: a tester read loop left from an earlier test reads the line it opened.
    private val testerPath = "/dev/bus/usb/003/005"
    private val thermometerPath = "/dev/bus/usb/003/006"

    @After
    fun detach() {
        FlowRig.stop()
        LineDevice.detach(testerPath)
        LineDevice.detach(thermometerPath)
    }

    @Test
    fun readingBelowTheLimitRestartsTheCountdownAndOneAboveStartsTheTestWhoseResultIsStored() {
        // This employee differs from the one PaidIdentificationTest inserts only in the sixth
        // argument, which is true here.
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, true, 7)).join() }
        val tester = E200StandIn()
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        DeviceRig.usbDevice(thermometerPath, 6790, "CH340", ThermometerStandIn())
        // reset_time 10 sets where the countdown starts, and temperature_limit 35 lies between the
        // readings 34.2 and 36.6 used below.
        FlowRig.settings("reset_time" to 10f, "temperature_limit" to 35f, "skud_uri" to "127.0.0.1:8443", "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.paidAfterEachAnswer("cardAuth") // card identification, paid for (PaidIdentificationTest)
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && FlowRig.fragment<NewHomeFragment>().binding.cardAuthView.isShown }
        FlowRig.testerCheckAnswered()
        // An employee who needs a temperature check goes from the home screen to the thermometer.
        FlowRig.fragment<NewHomeFragment>().binding.cardIdReader.setText("0012345678")
        val screen = FlowRig.fragment<ThermometerFragment>().requireView()
        // The USB thermometer's reader runs only on a terminal, behind its activation: the
        // readings are handed to the screen as the reader shares them.
        val measure = { celsius: String -> UsbScaleReader.sharedData.postValue(celsius) }
        // The countdown is read from the text before its first space, with a decimal comma turned
        // into a point, so "6,0" reads as 6.0.
        val countdown = { screen.findViewById<TextView>(R.id.cameraProgressFourthTextView).text.toString().substringBefore(' ').replace(',', '.').toDouble() }

        DeviceRig.pass(4000)
        // After 4 s of the 10, the countdown must have fallen below 7.
        assertTrue(countdown() < 7.0)
        // postValue delivers on the main thread later, so the effect of each reading is waited for
        // instead of checked at once.
        measure("34.2")
        // 34.2 is under the limit of 35: the countdown goes back above 9 and the thermometer
        // screen stays.
        waitFor(15000) { countdown() > 9.0 }
        assertEquals(R.id.thermometerFragment, destination)

        measure("36.6")
        // 36.6 is over the limit and is shown with a degree sign before the test screen opens.
        waitFor(15000) { screen.findViewById<TextView>(R.id.cameraProgressTextView).text.toString() == "36.6\u00B0C" }
        // The tester waits for the breath: the test screen shows its result, which is stored.
        waitFor(15000) { destination == R.id.nav_alco }
        DeviceRig.pass(1000)
        tester.tester.blow(0.12)
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        DeviceRig.pass(500)
        val stored = JSONArray(activity.getSharedPreferences("skud_results", Context.MODE_PRIVATE).getString("results", "[]"))
        val event = stored.getJSONArray(0).getJSONObject(0)
        // The stored result equals the breath of 0.12, within 1e-9.
        assertEquals(0.12, event.getDouble("result"), 1e-9)
        assertEquals("0012345678", event.getString("card"))
    }
}
