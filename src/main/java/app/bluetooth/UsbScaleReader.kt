/*
 * Reads values from a USB serial scale. connect opens the first matching driver, if permission is
 * already held, at 115200 baud and hands the port to a SerialInputOutputManager. That manager
 * calls DataListener with each chunk it reads. DataListener decodes a 16-bit value from bytes 4
 * and 5 and posts it as text to the companion sharedData. Because sharedData is static, all
 * instances share it, and observers need no reference to the reader.
 */
package app.bluetooth

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UsbScaleReader(private val context: Context) {

    companion object {
        /**
         * Holds the latest reading as Float text, such as "30.0", posted from the listener's
         * thread.
         */
        val sharedData = MutableLiveData<String>()

        /**
         * Matches the same vendor id that connect looks for, but does not check permission.
         */
        fun isDevicePresent(context: Context): Boolean {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            return deviceList.values.any { it.vendorId == 6790 }
        }
    }

    private lateinit var usbManager: UsbManager

    private lateinit var port: UsbSerialPort

    fun connect() {
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE
        )

        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        // Both paths inside a matching driver end in break, so at most the first matching driver
        // is handled, whether or not it was opened.
        for (driver in drivers) {
            if (driver.device.vendorId == 6790){
                port = driver.ports[0]
                Log.w("DDD1", "Connected")
                Log.d("DDD1", "Connected " + port.device.vendorId)

                usbManager.requestPermission(driver.device, permissionIntent)
                // Without permission yet the device is not opened; a connect after it is granted
                // opens it.
                if (!usbManager.hasPermission(driver.device)) break
                val usbConnection = usbManager.openDevice(driver.device)
                port.open(usbConnection)
                // 115200 baud, 8 data bits, 1 stop bit, parity constant 0.
                port.setParameters(115200, 8, 1, 0)

                CoroutineScope(Dispatchers.Main).launch {
                    readPort()
                }

                break
            }
        }
    }

    /**
     * start runs the manager on its own thread, so calling it from the Main coroutine does not
     * block.
     */
    private fun readPort() {
        SerialInputOutputManager(port, DataListener()).start()
    }

    /**
     * A nested class, not inner, so it reaches no reader instance and can only write through the
     * companion's sharedData.
     */
    class DataListener : SerialInputOutputManager.Listener {
        override fun onNewData(data: ByteArray?) {
            // A chunk shorter than six bytes holds no reading and is skipped. data[5] stays signed,
            // so bytes 0x2C,0x01 give 300 / 10 = 30.0 and a high byte of 0x80 or above gives a
            // negative value.
            if (data != null && data.size >= 6) {
                // little-endian value in tenths; the low byte is unsigned
                sharedData.postValue(((data[5] * 256 + (data[4].toInt() and 0xFF)) / 10.0f).toString())
            }
            // Logs each byte as two hex digits; a null chunk logs "null".
            Log.d("DDD1", data?.joinToString(" ") { String.format("%02x", it) }.toString())
            // postValue hands the value to the main thread later, so this can still print the
            // reading from before this chunk.
            Log.i("DDD1", sharedData.value.toString())
        }

        /**
         * Only logs; this class does nothing to reconnect or restart reading.
         */
        override fun onRunError(e: Exception?) {
            Log.e("DDD1", "UsbTermExc: " + e?.message)
            Log.e("DDD1", "UsbTermExc: " + e?.stackTraceToString())
        }
    }

}
