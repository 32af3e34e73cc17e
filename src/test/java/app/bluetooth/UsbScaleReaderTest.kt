package app.bluetooth

import app.bluetooth.DeviceRig.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.LineDevice
import standin.devices.ThermometerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowUsbLine::class])
class UsbScaleReaderTest {
    private val path = "/dev/bus/usb/002/004"

    @After
    fun detach() = LineDevice.detach(path)

    @Test
    fun thermometerReadingIsSharedAsText() {
        val standIn = ThermometerStandIn()
        DeviceRig.usbDevice(path, 6790, "CH340", standIn)
        assertTrue(UsbScaleReader.isDevicePresent(DeviceRig.context))

        UsbScaleReader(DeviceRig.context).connect()
        standIn.measure(36.6)
        waitFor { UsbScaleReader.sharedData.value == "36.6" }
    }
}
