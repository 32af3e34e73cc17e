/*
 * Connects DingoDeviceController to a USB device served by a B02StandIn whose output comes in
 * 3-byte pieces. A blow must still end as the reported weight. The test relies on ShadowUsbLine to
 * carry bulk transfers, and it detaches the device name after each run.
 */
package app.bluetooth

import app.bluetooth.DeviceRig.waitFor
import app.core.CaptureState
import app.core.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.B02StandIn
import standin.devices.LineDevice

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowUsbLine::class])
class UsbTestersTest {
    /**
     * This is both the USB device name and the LineDevice key that ShadowUsbLine looks up.
     */
    private val b02 = "/dev/bus/usb/001/003"

    @After
    fun detach() = LineDevice.detach(b02)

    @Test
    fun b02LinesSplitAcrossReadsAreJoined() {
        // With pieces of 3 bytes, lines arrive split across several reads.
        val standIn = B02StandIn().apply { chunk = 3 }
        DeviceRig.usbDevice(b02, 0x10c4, "B02-0007", standIn)
        // The device is powered before the controller connects.
        standIn.powerOn()
        val tester: Device = DingoDeviceController(DeviceRig.context)

        tester.connect()
        waitFor { tester.state.value == ConnectionState.Connected }
        // 300 ms of looper time pass after Connected, before the test starts.
        DeviceRig.pass(300)
        tester.startTest()
        waitFor { tester.testState.value == CaptureState.Blow }
        standIn.blow(1.5)
        waitFor { tester.testState.value == CaptureState.Result }
        assertEquals(1.5, tester.weight.value!!, 1e-9)
        // Powered off at the end, before the device is detached.
        standIn.powerOff()
    }
}
