package talravel.by.alcoshow.fragments

import android.content.Context
import android.view.View
import android.widget.EditText
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.BlockerStandIn
import standin.devices.E200StandIn
import standin.devices.LineDevice
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class PaidIdentificationTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    private val usb = "/dev/bus/usb/003/007"

    @After
    fun stop() {
        FlowRig.stop()
        LineDevice.detach(usb)
    }

    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)

    /** Card and face identification are paid functions; the licence server refuses them. */
    @Test
    fun cardLoginAndFaceRecognitionAreRefusedWhileTheLicenceServerRefuses() {
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        // The blocker reports that a test is due: the app opens the identification screen.
        val blocker = BlockerStandIn(address, "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true, "recognition_switch" to true, "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        val screen = FlowRig.fragment<AuthFragment>().requireView()
        DeviceRig.pass(500)

        // Recognition is switched on but not offered: the screen shows neither recognition nor card login.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recognitionLayout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cardAuthCard).visibility)
        // A card typed in by the reader finds the employee, and the login is refused.
        screen.findViewById<EditText>(R.id.cardIdReader).setText("0012345678")
        waitFor(15000) { FlowRig.texts().contains(FlowRig.app.getString(R.string.function_not_paid)) }
        assertEquals(R.id.nav_identification, destination)
    }

    /** Card identification on the home screen, paid for (set by the test after each answer of the licence check). */
    @Test
    fun cardOnTheHomeScreenStartsTheTestWithThatEmployeeInTheStoredResult() {
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        FlowRig.settings("skud_uri" to "127.0.0.1:8443", "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.paidAfterEachAnswer("cardAuth")
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && FlowRig.fragment<NewHomeFragment>().binding.cardAuthView.isShown }
        FlowRig.testerCheckAnswered()

        FlowRig.fragment<NewHomeFragment>().binding.cardIdReader.setText("0012345678")
        waitFor(15000) { destination == R.id.nav_alco }
        DeviceRig.pass(1000)
        tester.tester.blow(0.0)
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        DeviceRig.pass(500)
        val stored = JSONArray(FlowRig.app.getSharedPreferences("skud_results", Context.MODE_PRIVATE).getString("results", "[]"))
        val event = stored.getJSONArray(0).getJSONObject(0)
        assertEquals("0012345678", event.getString("card"))
        assertEquals(7, event.getInt("id"))
    }
}
