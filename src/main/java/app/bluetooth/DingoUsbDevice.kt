/*
 * Talks to a USB device with vendor ID 0x0483 over one bulk IN and one bulk OUT endpoint, turning
 * its short text messages into connection state, capture state and a weight value posted to
 * LiveData. connect looks through the attached devices, and setupDevice picks the endpoints,
 * requests permission and opens the device. A reader loop then runs on the IO dispatcher until
 * readConnection no longer matches its connection. startTest and softReset send ASCII commands
 * from their own IO coroutines, and the shared stopping flag keeps startTest silent during a soft
 * reset.
 */
package app.bluetooth

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.core.CaptureState
import app.core.ConnectionState
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DingoUsbDevice(private val context: Context) : Device {

    companion object {
        /**
         * Reads only the attached-device list, so it opens nothing and needs no prior connect.
         */
        fun isAttached(context: Context): Boolean {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return manager.deviceList.values.any { it.vendorId == 0x0483 }
        }
    }

    /**
     * These are set by connect and setupDevice. Using them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var usbManager: UsbManager
    private lateinit var usbConnection: UsbDeviceConnection
    private lateinit var usbInterface: UsbInterface
    /**
     * These are filled by setupDevice when it finds bulk endpoints, and disconnect does not clear
     * them.
     */
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null

    /**
     * Set by "ST" and "WA" messages and cleared by an "R:" result; an "EN" message posts Idle only
     * while it is true.
     */
    private var waiting = false
    /**
     * True for the 200 ms after softReset sends its stop command; startTest sends nothing while it
     * is set.
     */
    private var stopping = false
    /**
     * Counts reads in a row that return two bytes or fewer, including failed or timed-out
     * transfers, which return a negative count.
     */
    private var missedReads = 0
    /** The connection the reader loop reads; disconnect clears it, which ends the loop. */
    private var readConnection: UsbDeviceConnection? = null

    private val deviceNames = mutableListOf("Dingo E-200")

    private val pending = MutableLiveData<Boolean>()

    private fun readResponses() {
        val connection = usbConnection
        // Runs until this connection is closed or replaced by a later connect.
        while (readConnection === connection) {
            // A fresh 30-byte buffer is used for each read, which waits up to 5000 ms.
            val buffer = ByteArray(30)

            val count = connection.bulkTransfer(inEndpoint, buffer, 30, 5000)

            // More than two bytes are needed so that substring(1, 3) below has a two-character
            // code to read.
            if (count > 2) {
                missedReads = 0
                val data = String(buffer, 0, count, Charsets.UTF_8)
                // Two-character status code starts at index 1 of each message
                when (data.substring(1, 3)) {
                    "EN" -> {
                        if (state.value != ConnectionState.Connected)
                            state.postValue(ConnectionState.Connected)
                        if (waiting)
                            status.postValue(CaptureState.Idle)
                    }
                    "ST" -> { status.postValue(CaptureState.Blow); waiting = true }
                    "BR" -> status.postValue(CaptureState.Finish)
                    "FL" -> status.postValue(CaptureState.Error)
                    "WA" -> { status.postValue(CaptureState.Wait); waiting = true }
                    "R:" -> {
                        waiting = false
                        // The value is the five characters at indexes 3 to 7, so for example
                        // "12.34" there gives 12.34. A message shorter than 8 characters, or five
                        // characters that are not a number, throws here and ends the reader
                        // coroutine.
                        val value = data.subSequence(3, 8).toString()
                        weight.postValue(value.toDouble())
                        // The stop command is sent from the reader's own thread before Result is
                        // posted.
                        sendCommand("\$STOPSENTECH\r\n")
                        status.postValue(CaptureState.Result)
                    }
                    "TR" -> status.postValue(CaptureState.InProgress)
                }
                // Drops the first character and the last two only for logging. A 3-byte message
                // gives an empty string.
                val trimmed = data.substring(1, data.length-2)
                Log.d("DDD1", "Data received: $trimmed")
            } else {
                // The seventh short read in a row calls disconnect, which ends the loop.
                if (missedReads > 5) disconnect()
                missedReads++
                Log.d("DDD1", "No data received")
            }
        }
    }

    /**
     * The string is written in one bulk transfer with a 5000 ms timeout, and a negative count is
     * only logged. This needs usbConnection to be set by setupDevice first.
     */
    private fun sendCommand(data: String) {
        val chunk = data.toByteArray(Charsets.US_ASCII)
        val count = usbConnection.bulkTransfer(outEndpoint, chunk, chunk.size, 5000)
        if (count >= 0) {
            Log.d("DDD1", "Data sent: $data")
        } else {
            Log.d("DDD1", "Failed to send data")
        }
    }

    private fun setupDevice(usbDevice: UsbDevice) : Boolean {
        val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE)
        usbDevice.let { device ->
            for (i in 0 until device.interfaceCount) {
                val iFace = device.getInterface(i)
                for (j in 0 until iFace.endpointCount) {
                    val endpoint = iFace.getEndpoint(j)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint
                    } else if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint
                    }
                }
                usbInterface = iFace
            }
        }
        // Returns false unless a bulk endpoint was found in each direction.
        return if (inEndpoint == null || outEndpoint == null) {
            Log.e("DDD1", "Device not ready!"); false
        } else {
            usbManager.requestPermission(usbDevice, permissionIntent)
            // Without permission yet the device is not opened; a connect after it is granted opens it.
            if (!usbManager.hasPermission(usbDevice)) return false
            usbConnection = usbManager.openDevice(usbDevice)
            // This matches the connection the reader loop captures, so the loop keeps running.
            readConnection = usbConnection
            // force is true, so a kernel driver holding the interface is detached.
            usbConnection.claimInterface(usbInterface, true)
            Log.d("DDD1", "Device ready!"); true
        }
    }

    override fun connect() {
        // A connection still open from an earlier call is closed, and its reader loop ends.
        if (readConnection != null) disconnect()
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        for (usbDevice in deviceList.values) {
            // This uses the same vendor ID filter as isAttached.
            if (usbDevice.vendorId == 0x0483) {
                if (setupDevice(usbDevice)) {
                    // The address gets the bare serial number, and the serial number field gets it
                    // with the "SN: " prefix.
                    address.postValue(usbDevice.serialNumber)
                    serialNumber.postValue("SN: " + usbDevice.serialNumber)
                    CoroutineScope(Dispatchers.IO).launch {
                        readResponses()
                    }
                }
            }
        }
    }

    /**
     * enableLock is not used. A stop command is sent first, then the start command 100 ms later.
     */
    override fun startTest(enableLock: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!stopping) {
                sendCommand("\$STOPSENTECH\r\n")
                delay(100)
                sendCommand("\$STARTSENTECH\r\n")
            }
        }
    }

    override fun softReset() {
        CoroutineScope(Dispatchers.IO).launch {
            // The flag is set before the stop command and cleared 200 ms after it, which blocks
            // startTest in that window.
            stopping = true
            sendCommand("\$STOPSENTECH\r\n")
            delay(200)
            stopping = false
        }
    }

    override fun reset() {
    }

    override fun disconnect() {
        // Clearing this first makes the reader loop exit at its next check. Calling this before
        // any successful connect throws, because usbConnection is not yet set.
        readConnection = null
        state.postValue(ConnectionState.Disconnected)
        usbConnection.releaseInterface(usbInterface)
        usbConnection.close()
    }

    override suspend fun syncTime(time: LocalDateTime) {
    }

    /**
     * There is no initial value until the first "EN" message or a disconnect.
     */
    private val state = MutableLiveData<ConnectionState>()
    private val weight = MutableLiveData<Double>(0.0)
    private val displayLive = MutableLiveData<String>("---")
    private val status = MutableLiveData<CaptureState>()
    private val serialNumber = MutableLiveData<String>("SN: ---")
    private val address = MutableLiveData<String>("")

    override fun getState() = state
    override fun getWeight() = weight
    override fun displayLive() = displayLive
    override fun getTestState() = status
    override fun getDeviceName() = "Dingo E-200"
    override fun getSerialNumber() = serialNumber
    /**
     * A fixed 500 ms, which is separate from the 5000 ms bulk-transfer timeouts.
     */
    override fun getTimeoutMillis() = 500L
    override fun getAddress() = address

    override fun connect(device: BluetoothDevice) {
    }
}
