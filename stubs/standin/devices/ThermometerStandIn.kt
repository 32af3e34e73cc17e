// Stand-in devices (not the vendor's code): the USB thermometer (CH340 serial at 115200) that the
// app's UsbScaleReader reads. Each reading is a 6-byte frame: 0xAA, 0x55, kind 0x01, length 0x02,
// then the temperature in tenths of a degree, low byte first.
package standin.devices

import kotlin.math.roundToInt

class ThermometerStandIn : LineDevice() {
    override fun fromHost(bytes: ByteArray) {}

    /** The thermometer measures this temperature (°C). */
    fun measure(celsius: Double) {
        val tenths = (celsius * 10).roundToInt()
        send(byteArrayOf(0xAA.toByte(), 0x55, 0x01, 0x02, tenths.toByte(), (tenths shr 8).toByte()))
    }
}
