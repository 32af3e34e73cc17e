package devices

import android.content.Context
import app.bluetooth.UsbScaleReader

/** The terminal's USB thermometer, started by MainActivity in terminal mode. */
class TerminalDevice(context: Context) {
    private val reader = UsbScaleReader(context)

    fun start() = reader.connect()

    companion object {
        fun isConnected(context: Context) = UsbScaleReader.isDevicePresent(context)
    }
}
