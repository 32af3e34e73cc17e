/*
 * Bytes from the notifying characteristic collect in received until CR LF ends a line. handleLine
 * maps the two characters after the first one to a CaptureState posted to status, and a result
 * line posts its number to weight and stops the tester. Setup runs in order: connect opens GATT,
 * the connection starts service discovery, and onServicesDiscovered picks the characteristics and
 * turns on notifications. sendCommand does nothing until a writable characteristic has been found.
 * Connected is posted on an $EN line, not when the GATT link comes up, and posted values reach
 * observers on the main thread.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.core.CaptureState
import app.core.ConnectionState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The BLE breathalyser of the "SENTECH" family that MainActivity's device picker and scan choose by
 * name prefix. It speaks the same ASCII lines as the USB E-200: $STARTSENTECH / $STOPSENTECH out;
 * $EN, $WA, $ST, $TR, $BR, $FL and $R:<result> in, each ending in CR LF. Lines come from the first
 * characteristic that notifies and go to the first one that can be written.
 */
@SuppressLint("MissingPermission")
class DingoDevice(private val context: Context) : Device {

    val namePrefixes = listOf("SENTECH")

    /**
     * Looked up on the notifying characteristic. If it is absent, onServicesDiscovered returns
     * after setCharacteristicNotification and writes no descriptor.
     */
    private val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val state = MutableLiveData<ConnectionState>()
    private val status = MutableLiveData<CaptureState>()
    private val weight = MutableLiveData(0.0)
    private val displayLive = MutableLiveData("---")
    private val address = MutableLiveData("")
    private var deviceName = ""

    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds the text after the last CR LF until a later notification completes it.
     */
    private val received = StringBuilder()
    /**
     * Set by an $ST or $WA line and cleared by a result, so a later $EN line moves the test back
     * to Idle only while a test is under way.
     */
    private var waiting = false
    /**
     * True for 200 ms after softReset; during that window startTest sends nothing.
     */
    private var stopping = false

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    state.postValue(ConnectionState.Disconnected)
                    // Closing here releases the GATT client; connect also closes any earlier
                    // client before it calls connectGatt again.
                    gatt.close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val characteristics = gatt.services.flatMap { it.characteristics }
            val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            // Null when no characteristic can be written; sendCommand then returns without
            // sending.
            writeCharacteristic = characteristics.firstOrNull { it.properties and writable != 0 }
            val notifying = characteristics.firstOrNull {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            } ?: return
            gatt.setCharacteristicNotification(notifying, true)
            val descriptor = notifying.getDescriptor(cccdUuid) ?: return
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A line may come in several notifications; only complete lines are handled.
            received.append(String(characteristic.value, Charsets.US_ASCII))
            // For example, "$R:0.12\r\n$EN" handles "$R:0.12" and keeps "$EN" until its CR LF
            // arrives.
            var end = received.indexOf("\r\n")
            while (end >= 0) {
                val line = received.substring(0, end)
                received.delete(0, end + 2)
                handleLine(line)
                end = received.indexOf("\r\n")
            }
        }
    }

    private fun handleLine(line: String) {
        Log.d("DDD1", "Data received: $line")
        // Shorter lines have no two-character code at positions 1 and 2; "$E" is ignored.
        if (line.length < 3) return
        // The first character, normally $, is skipped. Unknown codes change nothing.
        when (line.substring(1, 3)) {
            "EN" -> {
                if (state.value != ConnectionState.Connected) state.postValue(ConnectionState.Connected)
                if (waiting) status.postValue(CaptureState.Idle)
            }
            "ST" -> { status.postValue(CaptureState.Blow); waiting = true }
            "BR" -> status.postValue(CaptureState.Finish)
            "FL" -> status.postValue(CaptureState.Error)
            "WA" -> { status.postValue(CaptureState.Wait); waiting = true }
            "TR" -> status.postValue(CaptureState.InProgress)
            "R:" -> {
                // "$R: 0.35" gives 0.35. A value that is not a number drops the line, so no result
                // is posted and the tester is not stopped.
                val value = line.substring(3).trim().toDoubleOrNull() ?: return
                waiting = false
                weight.postValue(value)
                // The tester is stopped after every result, so each reading needs a new startTest.
                sendCommand("\$STOPSENTECH\r\n")
                status.postValue(CaptureState.Result)
            }
        }
    }

    private fun sendCommand(data: String) {
        val characteristic = writeCharacteristic ?: return
        characteristic.value = data.toByteArray(Charsets.US_ASCII)
        // With no response, true from writeCharacteristic only means the write was queued.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (gatt?.writeCharacteristic(characteristic) == true) Log.d("DDD1", "Data sent: $data")
        else Log.d("DDD1", "Failed to send data")
    }

    override fun connect(device: BluetoothDevice) {
        state.value = ConnectionState.Connecting
        address.value = device.address
        // A device without a name gets "", which getDeviceName then returns.
        deviceName = device.name ?: ""
        gatt?.close()
        gatt = device.connectGatt(context, false, callback)
    }

    override fun startTest(enableLock: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!stopping) {
                // Stopping first and waiting 100 ms means each test starts from a stopped tester,
                // even if a test was still running.
                sendCommand("\$STOPSENTECH\r\n")
                delay(100)
                sendCommand("\$STARTSENTECH\r\n")
            }
        }
    }

    override fun softReset() {
        CoroutineScope(Dispatchers.IO).launch {
            stopping = true
            sendCommand("\$STOPSENTECH\r\n")
            delay(200)
            stopping = false
        }
    }

    override fun disconnect() {
        gatt?.disconnect()
    }

    override fun getState() = state
    override fun getTestState() = status
    override fun getWeight() = weight
    override fun displayLive() = displayLive
    override fun getAddress() = address
    override fun getDeviceName() = deviceName
    override fun getTimeoutMillis() = 2500L
}
