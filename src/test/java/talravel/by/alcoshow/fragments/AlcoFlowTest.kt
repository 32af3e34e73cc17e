package talravel.by.alcoshow.fragments

import android.content.Context
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.core.CaptureState
import app.core.ConnectionState
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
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
class AlcoFlowTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    private val usb = "/dev/bus/usb/001/002"

    @After
    fun detach() {
        FlowRig.stop()
        LineDevice.detach(usb)
    }

    @Test
    fun breathTestGoesFromBlowToResultWithTheResultStored() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        FlowRig.settings("skud_uri" to "127.0.0.1:8443", "skud_dir" to "exit")
        FlowRig.start()
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }

        FlowRig.fragment<NewHomeFragment>().binding.connectButton.performClick()
        waitFor(15000) { destination == R.id.nav_alco }
        FlowRig.fragment<AlcoFragment>()
        DeviceRig.pass(1000) // the screens' transition ends before the employee blows
        tester.tester.blow(0.32)
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        DeviceRig.pass(500)

        val stored = JSONArray(activity.getSharedPreferences("skud_results", Context.MODE_PRIVATE).getString("results", "[]"))
        assertEquals(1, stored.length())
        val event = stored.getJSONArray(0).getJSONObject(0)
        assertEquals(0.32, event.getDouble("result"), 1e-9)
        assertEquals(0, event.getInt("dir"))
    }

    /** Auto-start, paid for (set by the test after each answer of the licence check): no tap starts the test. */
    @Test
    fun autoStartStartsTheTestOnTheHomeScreenOnceTheTesterIsConnected() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        FlowRig.settings("auto_start_switch" to true)
        FlowRig.start()
        FlowRig.paidAfterEachAnswer("autoStart")
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_alco }
        assertEquals(CaptureState.Blow, activity.bleViewModel.device.value?.testState?.value)
    }
}
