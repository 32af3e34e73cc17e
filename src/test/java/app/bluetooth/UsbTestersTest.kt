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
import standin.devices.E200StandIn
import standin.devices.LineDevice

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowUsbLine::class])
class UsbTestersTest {
    private val e200 = "/dev/bus/usb/001/002"
    private val b02 = "/dev/bus/usb/001/003"

    @After
    fun detach() {
        LineDevice.detach(e200)
        LineDevice.detach(b02)
    }

    @Test
    fun e200BreathResultReachesTheTester() {
        val standIn = E200StandIn()
        DeviceRig.usbDevice(e200, 0x0483, "E200-0042", standIn)
        val tester: Device = DingoUsbDevice(DeviceRig.context)
        assertEquals(true, DingoUsbDevice.isAvailable(DeviceRig.context))

        tester.connect()
        standIn.tester.ready()
        waitFor { tester.state.value == ConnectionState.Connected }
        assertEquals("SN: E200-0042", tester.serialNumber2.value)

        tester.startTest()
        waitFor { tester.testState.value == CaptureState.Blow }
        standIn.tester.blow(0.045)
        waitFor { tester.testState.value == CaptureState.Result }
        assertEquals(0.045, tester.weight.value!!, 1e-9)
    }

    @Test
    fun b02BreathResultReachesTheController() {
        val standIn = B02StandIn()
        DeviceRig.usbDevice(b02, 0x10c4, "B02-0007", standIn)
        standIn.powerOn()
        val tester: Device = DingoDeviceController(DeviceRig.context)

        tester.connect()
        waitFor { tester.state.value == ConnectionState.Connected }
        DeviceRig.pass(300) // past the reset that opening the port sends
        tester.startTest()
        waitFor { tester.testState.value == CaptureState.Blow }
        standIn.blow(0.32)
        waitFor { tester.testState.value == CaptureState.Result }
        assertEquals(0.32, tester.weight.value!!, 1e-9)
        standIn.powerOff()
    }

    @Test
    fun b02LinesSplitAcrossReadsAreJoined() {
        val standIn = B02StandIn().apply { chunk = 3 }
        DeviceRig.usbDevice(b02, 0x10c4, "B02-0007", standIn)
        standIn.powerOn()
        val tester: Device = DingoDeviceController(DeviceRig.context)

        tester.connect()
        waitFor { tester.state.value == ConnectionState.Connected }
        DeviceRig.pass(300)
        tester.startTest()
        waitFor { tester.testState.value == CaptureState.Blow }
        standIn.blow(1.5)
        waitFor { tester.testState.value == CaptureState.Result }
        assertEquals(1.5, tester.weight.value!!, 1e-9)
        standIn.powerOff()
    }
}
