/*
 * Drives a USB serial capture device over a line-based text protocol. connect opens each matching
 * device it has permission for and starts two coroutines. One sends a reset and then reads lines
 * without end. The other is a watchdog that runs every 2.5 s. Each CRLF-terminated line goes
 * through handleMessage, which posts connection state, weight and capture states. Capture states
 * are applied on the main thread by requestState and applyState. The companion ready flag is
 * shared by all instances: the watchdog sets it when the device goes silent, and an END line
 * clears it.
 */
package app.bluetooth

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.core.CaptureState
import app.core.ConnectionState
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DingoDeviceController(private val context: Context): Device {

    /**
     * The ready flag lives in the companion, so every controller instance and every caller of
     * isReady, needsPcMode and setRetryConnection read and write the same value.
     */
    companion object {
        private var ready = false
        fun setReady(ready: Boolean) {
            this.ready = ready
        }
        fun isAttached(context: Context): Boolean {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            // 4292 is 0x10c4, the vendor id matched in connect.
            return deviceList.values.any { it.vendorId == 4292 }
        }
        fun isReady(): Boolean {
            return this.ready
        }

        fun needsPcMode() = isReady()

        fun setRetryConnection(retry: Boolean) = setReady(retry)
    }

    private lateinit var usbManager: UsbManager
    private lateinit var usbConnection: UsbDeviceConnection
    private lateinit var usbInterface: UsbInterface

    private lateinit var port: UsbSerialPort

    /**
     * Set by a WAIT line and cleared only by a RESULT line whose number parses.
     */
    private var waiting = false

    /**
     * Watchdog timestamps in epoch millis: lastDataTime is stamped for each complete line read,
     * and lastCheckTime is stamped at each watchdog tick that saw data since the previous stamp.
     */
    private var lastCheckTime = 0L
    private var lastDataTime = 0L

    /**
     * finished is set by the first END line while not Connected and cleared by a silent watchdog
     * tick; resetting is true for the 200 ms after RESET is sent and makes startTest do nothing.
     */
    private var finished: Boolean = false
    private var resetting: Boolean = false

    private val handler = Handler(Looper.getMainLooper())

    // Common
    private val serialNumber = MutableLiveData("SN: ---")
    private val deviceName = "Dingo B-02"
    private val deviceNames = listOf(deviceName)
    private val state = MutableLiveData<ConnectionState>()
    private val status = MutableLiveData<CaptureState>()
    private val weight = MutableLiveData(0.0)
    private val displayLive = MutableLiveData("---")
    private val address = MutableLiveData("")
    private val timeoutMillis = 150L

    override fun getSerialNumber() = serialNumber
    override fun getDeviceName() = deviceName
    override fun getState() = state
    override fun getTestState() = status
    override fun getWeight() = weight
    override fun displayLive() = displayLive
    override fun getAddress() = address
    override fun getTimeoutMillis() = timeoutMillis
    private val dataLiveData = MutableLiveData<Any>()

    override fun reset() { }

    /**
     * handleMessage runs on the reader's IO thread, and the LiveData value setter in applyState
     * must run on the main thread, so the change is posted to the main looper.
     */
    private fun requestState(state: CaptureState) {
        Log.i("B02", "Try to set state: " + state)
        handler.post {
            applyState(state)
        }
    }
    /**
     * A repeated state is ignored. If Finish arrives while the status is anything other than
     * InProgress, InProgress is set first, so observers see Blow, InProgress, Finish rather than
     * Blow, Finish.
     */
    private fun applyState(state: CaptureState) {
        val current = this.status.value
        if (current == state) {
            Log.w("B02", "Status already changed: " + state)
            return
        }

        if (state == CaptureState.Finish && current != CaptureState.InProgress && current != CaptureState.Finish) {
            Log.w("B02", "InProgress skipped, applying before Finish (was " + current + ")")
            this.status.value = CaptureState.InProgress
        }

        this.status.value = state
        Log.i("B02", "State set: " + state)
    }

    /**
     * Tokens are tested with contains in a fixed order, so a line holding two tokens takes the
     * first matching branch, and a line with none is ignored.
     */
    private fun handleMessage(body: String) {
        Log.d("D1le", "Full message: $body")
        if (body.contains("\$END")) {
            Log.i("B02", "Entered to END")
            // The value read here can lag a postValue that is still pending, so a second END line
            // arriving quickly may also pass this check.
            if (this.state.value != ConnectionState.Connected) {
                this.state.postValue(ConnectionState.Connected)
                this.finished = true
                setReady(false)
            }

        } else if (body.contains("\$WAIT")) {
            Log.i("B02", "Entered to WAIT")
            requestState(CaptureState.Wait)

            this.waiting = true
        } else if (body.contains("\$STANBY")) {
            Log.i("B02", "Entered to STANBY")
            requestState(CaptureState.Blow)
        } else if (body.contains("\$TRIGGER")) {
            Log.i("B02", "Entered to TRIGGER")
            requestState(CaptureState.InProgress)
        } else if (body.contains("\$FLOW,ERR")) {
            Log.i("B02", "Entered to ERROR")
            requestState(CaptureState.Error)
        } else if (body.contains("\$BREATH")) {
            Log.i("B02", "Entered to BREATH")
            requestState(CaptureState.Finish)
        } else if (body.contains("\$RESULT")) {
            Log.i("B02", "Entered to RESULT")
            // Example: "$RESULT,12.5-x" gives "12.5-x" after the comma, then "12.5" before the
            // dash, then 12.5. If the text does not parse, no weight or Result state is posted and
            // waiting stays set.
            body.substringAfter(",").substringBefore("-").toDoubleOrNull()?.let {
                this.weight.postValue(it)

                requestState(CaptureState.Result)
                this.waiting = false
            }
            Log.d("DDD1", "Result received: $body")
        }
    }

    /**
     * Blocks its thread until a read throws. Each read waits up to 1000 ms for up to 64 bytes and
     * returns 0 on timeout. Bytes build up in data until a CRLF completes a line.
     */
    private fun readLoop(port: UsbSerialPort) {
        val data = StringBuilder()
        while (true) {
            val buffer = ByteArray(64)
            val received = try {
                port.read(buffer, 1000) // timeout in ms
            } catch (e: Exception) {
                Log.e("DDD1", "USB read error", e)
                break
            }
            if (received > 0) {
                data.append(String(buffer, 0, received))
                // Example: with data "$WAIT\r\n$TRI", the message is "$WAIT" and "$TRI" stays in
                // data until the rest of that line arrives.
                while (data.contains("\r\n")) {
                    Log.d("D1le", "RN count: ${"\r\n".toRegex().findAll(data).count()}")
                    Log.d("DDD1", "Data received: $data")
                    val index = data.indexOf("\r\n")
                    val message = data.substring(0, index).trim()
                    data.delete(0, index + 2) // 2 = "\r\n"

                    this.lastDataTime = System.currentTimeMillis()
                    handleMessage(message)
                }
            }
        }
    }
    /**
     * Needs port to have been opened by connect; before that, the lateinit access throws.
     */
    private fun writeCommand(command: String) {
        port.write(command.toByteArray(Charsets.UTF_8), 1000)
    }

    /**
     * enableLock is not used; the command is dropped while a soft reset is in its 200 ms window.
     */
    override fun startTest(enableLock: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            if (resetting){
                return@launch
            }
            writeCommand("\$START\r\n")
        }
    }

    override fun softReset() {
        CoroutineScope(Dispatchers.Main).launch {
            resetting = true
            writeCommand("\$RESET\r\n")
            delay(200)
            resetting = false
        }
    }

    /**
     * Requires connect to have opened a device, since both fields are lateinit.
     */
    override fun disconnect() {
        usbConnection.releaseInterface(usbInterface)
        usbConnection.close()
    }

    override fun connect(device: BluetoothDevice) {

    }

    override fun connect() {
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE
        )

        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        for (driver in drivers) {
            if (driver.device.vendorId == 0x10c4) {
                // Permission is requested on every connect call for every matching device.
                usbManager.requestPermission(driver.device, permissionIntent)
                // Without permission yet the device is not opened; a connect after it is granted
                // opens it.
                if (!usbManager.hasPermission(driver.device)) continue

                usbConnection = usbManager.openDevice(driver.device)
                usbInterface = driver.device.getInterface(0)
                port = driver.ports[0]
                port.open(usbConnection)
                // 4800 baud, 8 data bits, 1 stop bit, parity constant 0.
                port.setParameters(4800, 8, 1, 0)
                address.postValue(driver.device.serialNumber)
                serialNumber.postValue("SN: ${driver.device.serialNumber}")
                // softReset launches its own Main coroutine and returns at once, so readLoop
                // starts without waiting for the reset delay.
                CoroutineScope(Dispatchers.IO).launch {
                    softReset()
                    readLoop(port)
                }

                // Watchdog: after 2.5 s and then every 2.5 s, it checks whether any line arrived
                // since lastCheckTime. Example: last check at 10000 and last line at 9000 gives a
                // negative difference, so the device counts as silent. Because the silent branch
                // does not restamp lastCheckTime, later ticks stay silent until a new line
                // arrives.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(2500)
                    while (true) {
                        if (lastDataTime - lastCheckTime<0){
                            // A null status is neither None nor Idle, so before any capture state
                            // is set the device counts as in progress and Connected is kept.
                            val isInProgress = status.value != CaptureState.None && status.value != CaptureState.Idle
                            if (state.value == ConnectionState.Connected && !isInProgress) {
                                state.postValue(ConnectionState.Connecting)
                            }
                            finished = false
                            setReady(true)
                        } else {
                            this@DingoDeviceController.lastCheckTime = System.currentTimeMillis()
                        }
                        delay(2500)
                    }
                }
            }
        }
    }
    override suspend fun syncTime(dateTime: LocalDateTime) {
    }
}
