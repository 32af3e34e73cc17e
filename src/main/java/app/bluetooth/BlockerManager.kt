/*
 * Runs a Bluetooth LE link to a blocker device. It handles bonding and connecting, builds
 * checksummed command frames, and turns notification packets into LiveData for connection state,
 * test state, result, temperature, serial number and device time. Commands go through
 * commandQueue: sendCommand appends a command and writes it only when the queue was empty, and
 * advanceQueue drops the head and writes the next one. A head is dropped when a reply matches an
 * acknowledgement rule, or when watchCommand finds it still waiting after testDelayMs. While the
 * state is Connecting, replies to the setup commands from startGattSetup fill in settings until
 * the 12 91 reply switches the link to Connected; after that, frames feed the test-state and
 * measurement handlers. The resetting flag, held by resetTestState, mutes test updates until a
 * 0x84 reply or the reply window ends.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.core.CaptureState
import app.core.ConnectionState
import app.core.SnackbarHelper
import core.bytesToInt
import core.isBitSet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import talravel.by.alcoshow.data.QueueCommand
import snackbar.SnackbarType

/**
 * Lint's missing-permission check is switched off for the whole class; runtime checks go through
 * hasBluetoothPermission instead.
 */
@SuppressLint("MissingPermission")
class BlockerManager(internal val context: Context, private val snackBarManager: SnackbarHelper) :
    Device {
    /**
     * Assigned by connect on the bonded path.
     */
    private var device: BluetoothDevice? = null
    /**
     * Mirrors index 28 of the status bit string (value 8 of the status word) from 0x41/0x44
     * frames; startTest reads it to decide whether to request the temperature first.
     */
    private var inProgress: Boolean = false
    /**
     * Counts reconnects made by connect's 3-second timer and returns to 0 on success or when the
     * limit is hit. The 1F 91 handler sets it to 100 so the next timer end takes the give-up
     * branch.
     */
    private var connectAttempts: Int = 0
    /**
     * True only while resetTestState runs; setState, forwardStatusCode, startTest and the 02 90/03
     * 90 handlers all drop input while it is set.
     */
    private var resetting: Boolean = false
    /**
     * Shared by every instance: isSecondModel is chosen in connect from the device name,
     * retryCount is replaced by the 07 91 reply and lowered on each T03 frame, testerName comes
     * from the 21 91 reply and is read by forwardStatusCode, and lockMode comes from the 22 91
     * reply.
     */
    companion object {
        var isSecondModel: Boolean = false
            private set
        var retryCount: Int = 10000
        var testerName: String = ""
        var lockMode: Boolean = true
    }
    /**
     * Holds the reset coroutine started by cancel, so a second cancel stops the earlier reset
     * before starting its own.
     */
    private var commandJob: Job? = null
    /**
     * Created fresh for each reset and completed by the first 0x84 frame that arrives while
     * resetting; null outside a reset.
     */
    private var activeTest: CompletableDeferred<Unit>? = null
    /**
     * Set from connectGatt in connect and used only to disconnect and close; framed writes go
     * through writeGatt instead.
     */
    private var connectedGatt: BluetoothGatt? = null
    /**
     * Six bytes copied from bytes 1..6 of every notification of at least 13 bytes; writeCommand
     * and writeRawPacket put it after the leading 0x68 of each frame and send nothing while it is
     * null.
     */
    private var sessionKey: ByteArray? = null

    /**
     * connectionReady turns true on the 12 91 reply and false on disconnect.
     */
    private var connectionReady: Boolean = false
    /**
     * Keeps startGattSetup to one run per Connecting phase: set true when setup starts, false
     * again on the 12 91 reply and on disconnect.
     */
    private var connected: Boolean = false

    /**
     * writeBytesRaw dereferences writeCharacteristic with !!, so it has to be assigned before the
     * first framed write or that call throws.
     */
    internal var writeGatt: BluetoothGatt? = null
    internal var service: BluetoothGattService? = null
    internal var dataCharacteristic: BluetoothGattCharacteristic? = null
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    internal var notifyDescriptor: BluetoothGattDescriptor? = null

    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    internal val TAG: String = "BlockerManager"

    /**
     * Sixteen-bit values written in the Bluetooth base UUID form; cccdUuid is the standard Client
     * Characteristic Configuration descriptor, which is written to turn on notifications.
     */
    internal val serviceUuid: UUID =
        UUID.fromString("0000b100-0000-1000-8000-00805f9b34fb")
    internal val commandUuid: UUID =
        UUID.fromString("0000b102-0000-1000-8000-00805f9b34fb")
    internal val dataUuid: UUID =
        UUID.fromString("0000b101-0000-1000-8000-00805f9b34fb")

    /**
     * Read only by writePinToCharacteristic.
     */
    private val pinUuid: UUID =
        UUID.fromString("0000b103-0000-1000-8000-00805f9b34fb")
    internal val cccdUuid: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val startCommand = byteArrayOf(0x68, 0x01, 0x02, 0x00)

    /**
     * Each command is two bytes that sit at offsets 11 and 12 of a frame. The reply handler
     * compares the same two bytes, printed as uppercase hex, so readBlockCommand (0x12, 0x91) is
     * matched as "12 91".
     */
    private val readStatusCommand = byteArrayOf(0x01, 0x90.toByte())
    private val startTestCommand = byteArrayOf(0x02, 0x90.toByte())
    private val temperatureCommand = byteArrayOf(0x08, 0x90.toByte())
    private val abortCommand = byteArrayOf(0x03, 0xFF.toByte())
    private val stopTestCommand = byteArrayOf(0x04, 0xFF.toByte())
    private val pinWriteCommand = byteArrayOf(0x00, 0x91.toByte())
    private val readPinCommand = byteArrayOf(0x05, 0x91.toByte())
    private val lockPinCommand = byteArrayOf(0x06, 0x91.toByte())
    private val unlockCommand = byteArrayOf(0x07, 0x91.toByte())
    private val enableCommand = byteArrayOf(0x0C, 0x91.toByte())
    private val disableCommand = byteArrayOf(0x0E, 0x91.toByte())
    private val connectStatusCommand = byteArrayOf(0x15, 0x91.toByte())
    private val lockModeCommand = byteArrayOf(0x16, 0x91.toByte())
    private val versionCommand = byteArrayOf(0x10, 0x91.toByte())
    private val readBlockCommand = byteArrayOf(0x12, 0x91.toByte())
    private val sensorStatusCommand = byteArrayOf(0x1F, 0x91.toByte())
    private val resetCommand = byteArrayOf(0x20, 0x91.toByte())
    private val resetTestCommand = byteArrayOf(0x21, 0x91.toByte())
    private val testerCommand = byteArrayOf(0x22, 0x91.toByte())
    private val calibrationCommand = byteArrayOf(0x23, 0x91.toByte())
    private val lockCommand = byteArrayOf(0x24, 0x91.toByte())

    private val alertIcon = android.R.drawable.ic_dialog_alert

    /**
     * pollIntervalMs is replaced by the 05 91 reply. testDelayMs is replaced by the 06 91 reply
     * and serves both as watchCommand's wait and as resetTestState's timeout.
     */
    private var pollIntervalMs: Long = 100
    private var testDelayMs: Long = 600

    /**
     * With a limit of 2, connect's timer reconnects at counts 0 and 1 and gives up at 2: three
     * connectGatt calls spread over about 9 seconds before disconnect.
     */
    private val maxConnectAttempts: Int = 2
    /**
     * The head is the command that was last written and is awaiting a reply; later entries wait
     * until advanceQueue removes the head.
     */
    internal var commandQueue: MutableList<QueueCommand> = ArrayList()
    /**
     * As unsigned bytes these are 0x81, 0x84, 0xC1, 0xC4, 0x01, 0xFF and 0x00. A notification
     * whose byte 8 is in this list advances the queue, except that 0x84 completes activeTest
     * during a reset.
     */
    private val notifyCodes: List<Byte> = listOf((-127).toByte(), (-124).toByte(), (-63).toByte(), (-60).toByte(), 1.toByte(), (-1).toByte(), 0.toByte())

    private val gattCallback: BluetoothGattCallback = object: BluetoothGattCallback() {
        // Runs on the Bluetooth callback thread rather than the main thread, which is why LiveData
        // is updated with postValue here.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            val bytes: ByteArray = characteristic.value!!
            // Empty notifications are dropped before any indexing.
            if (bytes.isEmpty()) return
            val formattedData: String = bytes.joinToString(" ") { "%02x".format(it) }
            Log.i("Block", "Data received: $formattedData Char: ${characteristic.uuid}")
            // Frames that start with 0x24 ('$') are ASCII lines and are handled before the length
            // check. Characters 1 and 2 select the state, and "R:" reads characters 3..7 as a
            // number; for example, "$R:12345" yields 12345.0.
            when (bytes[0]) {
                0x24.toByte() -> {
                    val answer = String(bytes, Charsets.US_ASCII)
                    Log.e(TAG, answer)
                    when (answer.drop(1).take(2)) {
                        "WA" -> { setState(CaptureState.Wait) }
                        "TR" -> { setState(CaptureState.InProgress) }
                        "ST" -> { setState(CaptureState.Blow) }
                        "EN" -> { setState(CaptureState.Idle) }
                        "BR" -> { setState(CaptureState.Finish) }
                        "R:" -> {
                            val res = if (answer.length >= 8) answer.subSequence(3..<8).toString().toDoubleOrNull() else null
                            if (res != null) {
                                testResult.postValue(res)
                                setState(CaptureState.Result)
                            }
                        }
                    }
                }
            }
            // Everything below reads byte 8 and bytes 11..12, so shorter frames stop here.
            if (bytes.size < 13) return
            // Bytes 11 and 12 become the command text, e.g. 0x12 and 0x91 give "12 91"; these are
            // the same offsets that hold the command in frames built by writeCommand.
            val commandCode = bytes.slice(11..12).joinToString(" ") { "%02x".format(it) }.uppercase()
            // Bytes 1..6 sit where writeCommand places the key in outgoing frames; the key is
            // overwritten by every frame of 13 or more bytes.
            sessionKey = bytes.sliceArray(1..6)
            Log.i(TAG, "Data received: $formattedData\nData size: ${bytes.size}\nCommand code: $commandCode")
                // Frames are routed by the current connection state; in any other state nothing
                // past this point runs.
                when (connectionState.value) {
                    ConnectionState.Connecting -> {
                        // Builds "SN: " plus the six key bytes as twelve lowercase hex digits.
                        serialNumber.postValue("SN: " + sessionKey?.joinToString("") { "%02x".format(it) })
                        // The first 0x81 reply while connected is false starts the setup sequence;
                        // the flag stops later 0x81 replies from starting it again.
                        if (bytes[8] == 0x81.toByte() && !connected) {
                            startGattSetup(gatt)
                        }
                        if (notifyCodes.contains(bytes[8])) { advanceQueue() }
                        // A 0x41 reply advances the queue only when the head is versionCommand,
                        // because 0x41 is not in notifyCodes.
                        if (bytes[8] == 0x41.toByte() && commandQueue.isNotEmpty() && commandQueue[0].command.contentEquals(versionCommand)) { advanceQueue() }

                        when (commandCode) {
                            "05 91" -> {
                                // These replies carry a four-byte value in bytes 13..16, decoded
                                // by bytesToInt; the size check keeps the slice in range.
                                if (bytes.size >= 17) pollIntervalMs = bytesToInt(bytes.sliceArray(13 until 17)).toLong()
                            }

                            "06 91" -> {
                                if (bytes.size >= 17) testDelayMs = bytesToInt(bytes.sliceArray(13 until 17)).toLong()
                            }
                            "07 91" -> { Log.d("DDD1", "We getting testing tout"); if (bytes.size >= 17) retryCount = bytesToInt(bytes.sliceArray(13 until 17)) }
                            "0C 91" -> { Log.d("DDD1", "We getting bef ign"); if (bytes.size > 13) setIgnitionState(bytes[13] == 1.toByte())}
                            "12 91" -> {
                                // readBlockCommand is the last command queued by startGattSetup,
                                // so its reply ends setup. From the next frame on, the Connected
                                // branch handles packets.
                                connectionState.postValue(ConnectionState.Connected)
                                connectionReady = true
                                connected = false
                            }
                            "1F 91" -> {
                                Log.e(TAG, "1F 91")
                                // When byte 13 is 1, the link is dropped and a message is shown.
                                // Setting connectAttempts to 100 makes connect's timer take its
                                // give-up branch, which calls disconnect and returns the count to
                                // 0.
                                if (bytes.size > 13 && bytes[13] == 1.toByte()) {
                                    hasBluetoothPermission()
                                    connectedGatt?.disconnect()
                                    connectedGatt?.close()
                                    connectionState.postValue(ConnectionState.Disconnected)
                                    connectAttempts = 100
                                    snackBarManager.showTimedMessage("Включите режим работы с терминалом в сервисном приложении!", alertIcon, 5000L)
                                }
                            }
                            "22 91" -> {
                                Log.i("DDD1", "Entered to get lock mode")
                                // lockMode is the inverse of what isBitSet reports for byte 13
                                // with argument 8.
                                if (bytes.size > 13) lockMode = !isBitSet(bytes[13], 8)
                                Log.i("DDD1", "Def lock mode: $lockMode")
                            }
                        }
                    }
                    ConnectionState.Connected -> {
                        BleListenerRegistry.onPacketReceived(bytes)
                        // Bytes 11..14 are read as a little-endian int, turned into a 32-character
                        // binary string, and index i holds the bit worth 2^(31-i). For example, a
                        // status word of 0x0C gives "...1100", so index 29 (value 4) sets
                        // blockTime to 500 and index 28 (value 8) makes inProgress true.
                        if ((bytes[8] == 0x41.toByte() || bytes[8] == 0x44.toByte()) && bytes.size >= 15) {
                            val statusWord = ByteBuffer.wrap(bytes.sliceArray(11..14)).order(
                                ByteOrder.LITTLE_ENDIAN).int
                            val message = String.format("%32s", Integer.toBinaryString(statusWord))
                            val binaryStatuses = message.replace(' ', '0').trim()
                            Log.d(TAG, "Statuses: ${binaryStatuses.mapIndexed { index, bit -> "($index)$bit" }.joinToString(" ")}")

                            if (binaryStatuses[29] == '1') {
                                setTimeoutMillis(500)
                            }
                            inProgress = binaryStatuses[28] == '1'
                        }

                        if (bytes[8] == 0x41.toByte() && commandQueue.isNotEmpty() && commandQueue[0].command.contentEquals(versionCommand)) { advanceQueue() }
                        // During a reset, a 0x84 frame completes the reset wait instead of
                        // advancing the queue; takeIf keeps a second 0x84 from completing it
                        // twice.
                        if (resetting && bytes[8] == 0x84.toByte()) { activeTest?.takeIf { !it.isCompleted }?.complete(Unit) }
                        else if (notifyCodes.contains(bytes[8])) { advanceQueue() }

                        // Only 0x81 and 0x84 frames carry the command replies handled below, and
                        // while resetting, the test replies 02 90 and 03 90 are skipped so they
                        // cannot change the test state.
                        if (bytes[8] == 0x81.toByte() || bytes[8] == 0x84.toByte()) {
                            if (resetting && (commandCode == "02 90" || commandCode == "03 90")) {
                                Log.w(TAG, "Ignored test packet during reset: $commandCode")
                            } else {
                                when (commandCode) {
                                    "01 FF" -> {
                                        // Each of bytes 13..17 adds its two hex digits to the
                                        // text, so byte 0x12 adds "12". The text parses as
                                        // yyMMddHHmm only when every byte prints as decimal
                                        // digits; otherwise runCatching yields null and dateTime
                                        // keeps its old value.
                                        if (bytes.size >= 18) {
                                            val parts = formattedData.split(" ")
                                            val dateText = parts[13] + parts[14] + parts[15] + parts[16] + parts[17]
                                            runCatching { LocalDateTime.parse(dateText, DateTimeFormatter.ofPattern("yyMMddHHmm")) }
                                                .getOrNull()?.let { dateTime.postValue(it) }
                                        }
                                    }
                                    "02 11" -> {
                                        CoroutineScope(Dispatchers.Main).launch {
                                            Log.d(TAG, formattedData)
                                        }
                                    }
                                    "02 90" -> {
                                        // Passes byte 13 as two lowercase hex digits, e.g. 0x05
                                        // becomes "05", which is the form forwardStatusCode
                                        // matches on.
                                        if (bytes.size > 13) forwardStatusCode(formattedData.split(" ")[13])
                                    }
                                    "03 90" -> {
                                        if (bytes.size > 14) {
                                            val parts = formattedData.split(" ")
                                            // Byte 13 is the low byte and byte 14 the high byte.
                                            // For example, low 0x02 and high 0x01 give (256 + 2) /
                                            // 210 ≈ 1.229.
                                            val low = parts[13].toInt(16).toDouble()
                                            val high = parts[14].toInt(16).toDouble()
                                            testResult.postValue((high * 256 + low) / 210)
                                            testState.postValue(CaptureState.Result)
                                        }
                                    }
                                    "08 90" -> {
                                        if (bytes.size > 13) {
                                            val parts = formattedData.split(" ")
                                            // The text is byte 13's unsigned value in decimal,
                                            // e.g. 0x1e becomes "30".
                                            temperatureText.postValue(parts[13].toInt(16).toString())
                                            Log.e(TAG, "GET TEMPERATURE: " + parts[13].toInt(16))
                                        }
                                    }
                                    "08 DB" -> {
                                        if (bytes.size > 13) {
                                            val parts = formattedData.split(" ")
                                            temperatureText.postValue(parts[13].toInt(16).toString())
                                            Log.e(TAG, "GET TEMPERATURE: " + parts[13].toInt(16))
                                        }
                                    }
                                    "0E 91" -> {
                                        // getOrNull makes a frame of exactly 13 bytes take neither
                                        // branch. A zero byte shows a message, and any other value
                                        // queues the start-test command.
                                        if (bytes.getOrNull(13) == 0.toByte()) {
                                            snackBarManager.showMessage("Подключите алкотестер к блокиратору", alertIcon)
                                        } else if (bytes.size > 13) {
                                            sendCommand(startTestCommand, false)
                                        }
                                    }
                                    "21 91" -> {
                                        if (bytes.size > 13 && bytes[13] == 1.toByte()) {
                                            // The name runs from byte 14 up to, but not including,
                                            // the last two bytes; a 20-byte frame gives bytes
                                            // 14..17.
                                            val name = String(bytes.sliceArray(14..bytes.size - 3), Charsets.UTF_8)
                                            testerName = name
                                            // Names with one prefix get 2500 ms; one exact name
                                            // gets 1500 ms; any other name gets 3000 ms and also
                                            // resets the temperature text.
                                            val timeout = if (name.startsWith("SENTECH")) {
                                                2500L
                                            } else {
                                                temperatureText.postValue("---")
                                                if (name == "MA-300") 1500L else 3000L
                                            }
                                            setTimeoutMillis(timeout)
                                            Log.e(TAG, "TESTER NAME: $name")
                                        }
                                    }
                                }
                            }
                        }

                        when (bytes[0].toInt()) {
                            0x02 -> {
                                val testData = String(bytes, Charsets.US_ASCII)
                                when (testData.substring(1..3)) {
                                    "T03" -> { setState(CaptureState.Wait); retryCount-- }

                                    "T06" -> { setState(CaptureState.Blow) }
                                    "T07" -> { setState(CaptureState.InProgress) }
                                    "T08" -> { setState(CaptureState.Error) }
                                    "T10" -> { setState(CaptureState.Finish) }
                                    "T11" -> {
                                        // Characters 8..12 are parsed as the result; when they are
                                        // not a number, the state stays as it was.
                                        val value = testData.substring(8..12).toDoubleOrNull()
                                        if (value != null) {
                                            testResult.postValue(value)
                                            temperatureText.postValue("---")
                                            setState(CaptureState.Result)
                                        }
                                    }
                                }
                                Log.e(TAG, testData.substring(1..3))
                            }
                        }

                        Log.w("D1le", "Received: $formattedData")
                        Log.e("D1le", commandCode)
                    }
                    else -> {}
                }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.i(TAG, "STATUS: $status")

            // Services are discovered only after the MTU reply, so a failed
            // permission check here stops the whole setup.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Entered State Connected")
                if (hasBluetoothPermission()) {
                    // Asks for a 512-byte MTU; onMtuChanged continues the setup when the reply
                    // comes.
                    gatt.requestMtu(512)
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "Entered State Disconnected")
                // Drops every queued command and closes this gatt. testState is set through
                // mainScope because LiveData.value may only be assigned on the main thread.
                connectionState.postValue(ConnectionState.Disconnected)
                deviceAddress.postValue("")
                serialNumber.postValue("---")
                connectionReady = false
                connected = false
                gatt.close()
                commandQueue.clear()
                mainScope.launch {
                    testState.value = CaptureState.None
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // Service discovery starts whatever the MTU status is; the permission result is not
            // checked here.
            hasBluetoothPermission()
            Log.d(TAG, "Mtu changed")
            gatt?.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // When discovery fails, setup stops here and the link stays in Connecting until
            // connect's timer acts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Writes the link PIN, subscribes to the data characteristic and sends the probe
                // (ServiceDiscoveryTask, EnableNotificationTask).
                mainScope.launch { setUpServices(gatt) }
            }
        }
    }
    /**
     * These LiveData objects are handed out through the getters below and updated from the
     * notification handler.
     */
    private val serialNumber: MutableLiveData<String> = MutableLiveData("---")
    private var deviceLabel: String = ""
    private val supportedDeviceNames: List<String> = listOf("Mars-B", "MMPACSI2")
    /**
     * connectionState and testState start with no value, so observers see null until the first
     * post.
     */
    private val connectionState: MutableLiveData<ConnectionState> = MutableLiveData()
    private val testState: MutableLiveData<CaptureState> = MutableLiveData()
    private val testResult: MutableLiveData<Double> = MutableLiveData(0.0)
    private val temperatureText: MutableLiveData<String> = MutableLiveData("---")
    private val deviceAddress: MutableLiveData<String> = MutableLiveData("")
    /**
     * The default of 3000 ms is replaced by the status-bit rule (500 ms) and the tester-name rule;
     * getTimeoutMillis returns it.
     */
    internal var blockTime: Long = 3000
    private val dateTime: MutableLiveData<LocalDateTime> = MutableLiveData()
    /**
     * Updated by the 0C 91 reply and read by getIgnitionState.
     */
    private var ignitionState: Boolean = true

    /**
     * Returns the same LiveData as getTemperature.
     */
    fun getStatusText(): LiveData<String> = getTemperature()

    /**
     * Queues a temperature request and returns the LiveData that the 08 90 reply later fills.
     */
    override fun displayLive(): MutableLiveData<String> {
        sendCommand(temperatureCommand, false)
        Log.d(TAG, "ENTERED TO GET TEMPERATURE")
        return temperatureText
    }

    /**
     * Skips posting while a reset runs or when the current value already equals the new state;
     * forwardStatusCode's direct postValue calls bypass this check.
     */
    private fun setState(state: CaptureState) {
        if (resetting) return
        if (testState.value == state) return
        testState.postValue(state)
    }

    private fun registerBondReceiver() {
        // A new receiver is registered for each unbonded connect; it unregisters itself only on
        // BOND_NONE or BOND_BONDED, so a pairing that never ends keeps it registered.
        val bondReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == intent.action) {
                    val bondedDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                    val bondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        Int.MIN_VALUE
                    )
                    intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        Int.MIN_VALUE
                    )

                    // BOND_NONE reports failure and sets Disconnected; BOND_BONDING sets Pairing;
                    // BOND_BONDED opens a GATT link with an empty callback and tells the user to
                    // connect again. That later call to connect then takes the bonded path.
                    when (bondState) {
                        BluetoothDevice.BOND_NONE -> {
                            Log.d(TAG, "Bonding failed or removed with device: ${bondedDevice?.address}")
                            snackBarManager.showTimedMessage("Ошибка сопряжения. Попробуйте еще раз. Блокиратор: ${bondedDevice?.name}", alertIcon, 8000L)
                            connectionState.postValue(ConnectionState.Disconnected)
                            context.unregisterReceiver(this)
                        }
                        BluetoothDevice.BOND_BONDING -> {
                            Log.d(TAG, "Bonding in progress with device: ${bondedDevice?.address}")
                            connectionState.postValue(ConnectionState.Pairing)
                            snackBarManager.showTimedNotice("Подтвердите сопряжение (при отсутсвии ожидайте и попробуйте еще раз). Блокиратор: ${bondedDevice?.name}", SnackbarType.INFO, 8000L, true)
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            Log.d(TAG, "Bonded with device: ${bondedDevice?.address}")
                            context.unregisterReceiver(this)
                            if (hasBluetoothPermission() && bondedDevice != null) {
                                bondedDevice.connectGatt(context, false, object : BluetoothGattCallback() {})
                            }
                            snackBarManager.showNotice("Устройства успешно споряжены, теперь можете подключаться", SnackbarType.INFO, true)
                        }
                    }
                }
            }
        }
        context.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    // Checksum is the byte sum modulo 256 followed by the 0x16 terminator
    internal fun computeChecksum(data: ByteArray): ByteArray {
        // Each byte is added as unsigned and reduced by 256 whenever the sum reaches 256. For
        // example, 0x68 (104) plus 0xF0 (240) is 344, reduced to 88 (0x58).
        var sum = 0
        for (b in data) {
            sum += b.toInt() and 0xFF
            if (sum >= 256) sum -= 256
        }
        // 22 is 0x16, the terminator byte.
        return byteArrayOf(sum.toByte(), 22)
    }

    internal fun hasBluetoothPermission(): Boolean {
        // On Android 12 (S) and later the runtime permission is BLUETOOTH_CONNECT; earlier
        // versions check BLUETOOTH.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Drops a command from the head of the queue when no reply arrived in time
    private fun watchCommand(command: QueueCommand) {
        // After testDelayMs the command is dropped only if the same object is still at the head.
        // The === test means a later command with identical bytes is not removed by an earlier
        // watchdog.
        ioScope.launch {
            delay(testDelayMs)
            if (commandQueue.firstOrNull() === command) {
                advanceQueue()
            }
        }
    }

    /**
     * Runs on Main after a 200 ms pause. It writes the stop-test command with body 1, then queues
     * six reads and finally readBlockCommand. The queue sends these one at a time as replies or
     * watchdogs arrive, and the 12 91 reply ends setup.
     */
    private fun startGattSetup(gatt: BluetoothGatt) {
        mainScope.launch {
            connected = true
            Log.w(TAG, "Entered to connect status")
            delay(200)
            sendCommand(stopTestCommand, isWrite = true, byteArrayOf(1))
            Log.w(TAG, "Connect Status Out")

            sendCommand(readPinCommand, isWrite = false)
            sendCommand(lockPinCommand, isWrite = false)
            sendCommand(enableCommand, isWrite = false)
            sendCommand(unlockCommand, isWrite = false)
            sendCommand(testerCommand, isWrite = false)
            sendCommand(sensorStatusCommand, isWrite = false)
            sendCommand(readBlockCommand, isWrite = true, byteArrayOf(1))
        }

    }

    /**
     * Waits at most testDelayMs (600 ms by default) and then always clears resetting and
     * activeTest, whether or not the 0x84 reply came.
     */
    private suspend fun resetTestState() {
        Log.e("DDD1", "Test Reset")
        resetting = true
        commandQueue.clear()
        activeTest = CompletableDeferred()
        // The queue was just emptied, so the reset command becomes the head and is written at
        // once.
        sendCommand(resetCommand, isWrite = true)
        // Test frames stay ignored until the blocker acknowledges the reset (0x84) or the reply
        // window passes.
        withTimeoutOrNull(testDelayMs) { activeTest?.await() }
        resetting = false
        activeTest = null
    }

    // Queues the command and sends it right away when nothing else is pending
    private fun sendCommand(payload: ByteArray, isWrite: Boolean, body: ByteArray = ByteArray(0)) {
        // All queue changes made by sendCommand and advanceQueue run on the Main dispatcher, so
        // they do not run alongside each other.
        mainScope.launch {
            val command = QueueCommand(command = payload, value = body, isWrite = isWrite)
            commandQueue.add(command)
            // A size of 1 means the queue was empty before this add; otherwise the command waits
            // for advanceQueue.
            if (commandQueue.size == 1) {
                writeCommand(command)
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    internal fun advanceQueue() {
        mainScope.launch {
            Log.w(TAG, "ENTERED TO PROCESS QUEUE")
            // removeAt runs only when the queue has an entry, so a reply and a watchdog that both
            // fire for the same head do not throw on an empty queue.
            if (commandQueue.isNotEmpty()) { commandQueue.removeAt(0) }
            if (commandQueue.isNotEmpty()) {
                commandQueue[0].also { next ->
                    Log.w(TAG, "Send from queue ${next.command.toHexString()}")
                    writeCommand(next)
                }
            }
        }
    }

    /**
     * Returns false without writing when there is no session key or no permission; otherwise it
     * returns writeBytesRaw's result.
     */
    internal fun writeCommand(command: QueueCommand): Boolean {
        val key = sessionKey ?: return false
        // The start-test command uses 0xFF (-1), writes use 0x04 and reads use 0x01; this byte
        // sits at offset 8, the same offset the reply handler checks.
        val replyCode = if (command.command.contentEquals(startTestCommand)) { -1 } else if (command.isWrite) { 4 } else { 1 }
        // Frame: 0x68, session key, 0x68, reply code, length, 0x00, command, value, checksum
        val packet = byteArrayOf(0x68) + key + byteArrayOf(0x68, replyCode.toByte(), (command.value.size + 2).toByte(), 0x00) + command.command + command.value
        val checksum = computeChecksum(packet)
        val payload = packet + checksum
        if (!hasBluetoothPermission()) { Toast.makeText(context, "Нет разрешений", Toast.LENGTH_SHORT).show(); return false }
        var sentOk = writeBytesRaw(payload)
        // The watchdog is armed even when the write fails, so a failed head is dropped after
        // testDelayMs and the next command goes out.
        watchCommand(command)
        return sentOk
    }

    private fun logWriteError(result: Boolean?) {
        Log.e(TAG, "Error to send. Status: $result")
    }

    /**
     * Every failure is logged. Only ERROR_PROFILE_SERVICE_NOT_BOUND also shows a message and calls
     * disconnect; a null status from a missing writeGatt just falls through.
     */
    private fun handleWriteError(status: Int?) {
        Log.e(TAG, "Error to send. Status: $status")
        hasBluetoothPermission()
        when (status) {
            BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND -> {
                snackBarManager.showMessage("Произошла ошибка при работе с блокиратором", alertIcon)
                disconnect()
            }
        }
    }

    /**
     * The code is byte 13 as lowercase hex: "00" posts Wait then Blow, "01" InProgress, "02"
     * Finish, "03" Error, "04" starts a reset through cancel, and "05" posts Blow. Any other code
     * is ignored.
     */
    private fun forwardStatusCode(code: String) {
        if (resetting) return
        when (code) {
            "00" -> {
                // For the two listed tester names, Blow follows Wait after 600 ms; for other names
                // it follows at once. Both go through postValue, so the setState check does not
                // apply.
                mainScope.launch {
                    Log.w("D1le", "Device name: $testerName")
                    testState.postValue(CaptureState.Wait)
                    var isAnim = false
                    if (testerName == "MA-300" || testerName == "MM-250") {
                        isAnim = true
                    }

                    if (isAnim) {
                        delay(600)
                    }
                    testState.postValue(CaptureState.Blow)
                }
            }

            "01" -> {
                setState(CaptureState.InProgress)
            }
            "02" -> {
                testState.postValue(CaptureState.Finish)
            }
            "03" -> {
                testState.postValue(CaptureState.Error)
            }
            "04" -> {
                // Calls cancel, which sets resetting through resetTestState, so further status
                // codes are ignored until the reset wait ends.
                cancel()
            }
            "05" -> {
                // Blow is posted only from None or Error, so a "05" code during a running test
                // leaves the state alone.
                if (testState.value == CaptureState.None || testState.value == CaptureState.Error) {
                    testState.postValue(CaptureState.Blow)
                }
            }

        }

    }

    /**
     * Sends outside the queue, so there is no watchCommand, and the reply code is always 0x04.
     * Like writeCommand, nothing is sent before the device has given its session key.
     */
    private fun writeRawPacket(payload: ByteArray, body: ByteArray): Boolean {
        val key = sessionKey ?: return false
        val packet = byteArrayOf(0x68) + key + byteArrayOf(0x68, 0x04, (body.size + 2).toByte(), 0x00) + payload + body
        return writeBytesRaw(packet + computeChecksum(packet))
    }

    /**
     * Needs permission, a non-null writeCharacteristic and a writeGatt. A null writeGatt makes
     * both paths return false.
     */
    internal fun writeBytesRaw(bytes: ByteArray): Boolean {
        if (!hasBluetoothPermission()) { Toast.makeText(context, "Нет разрешений", Toast.LENGTH_SHORT).show(); return false }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 (TIRAMISU) and later, the write call takes the bytes directly and
            // returns a status code, and anything other than SUCCESS goes to handleWriteError.
            val status = writeGatt?.writeCharacteristic(writeCharacteristic!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            if (status != BluetoothStatusCodes.SUCCESS) handleWriteError(status) else Log.d(TAG, "Data sent: " + bytes.joinToString { "%02x".format(it) })
            status != null && status == BluetoothStatusCodes.SUCCESS
        } else {
            // Older versions store the write type and the bytes on the shared characteristic
            // object before the boolean-returning write.
            writeCharacteristic!!.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            writeCharacteristic!!.value = bytes
            val result = writeGatt?.writeCharacteristic(writeCharacteristic!!)
            if (result == true) Log.d(TAG, "Data sent: ${bytes.joinToString { "%02x".format(it) }}") else logWriteError(result)
            result == true
        }
    }

    /**
     * Writes the PIN text as UTF-8 bytes to the pin characteristic without response; the outcome
     * is only logged.
     */
    internal fun writePinToCharacteristic(pinCode: String) {
        if (!hasBluetoothPermission()) return

        var char: BluetoothGattCharacteristic? = null
        val service: BluetoothGattService? = writeGatt?.getService(serviceUuid)

        if (service != null) {
            char = service.getCharacteristic(pinUuid)
        }

        if (char != null) {
            char.value = pinCode.toByteArray(Charsets.UTF_8)
        }

        if (char != null) {
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        val sentOk = writeGatt?.writeCharacteristic(char) == true

        if (sentOk) {
            Log.i(TAG, "Service: $service Char: $char")
            Log.i(TAG, "Pin code wrote")
        }
    }

    fun submitPinCode(pinCode: String) {
        mainScope.launch {
            val payload = pinWriteCommand
            // Each character becomes one byte with its hex digit value, so "1a2" gives 01 0A 02. A
            // non-hex character makes digitToInt throw inside the coroutine.
            val body = pinCode.map { it.digitToInt(16).toByte() }.toByteArray()
            sendCommand(payload, isWrite = true, body)
        }
    }

    fun requestPinReset() {
        mainScope.launch {
            val payload = pinWriteCommand
            // Sends the PIN command as a read with no body, unlike submitPinCode, which sends it
            // as a write with the digits.
            sendCommand(payload, isWrite = false)
        }
    }

    fun requestAbort() {
        mainScope.launch {
            // resetTestCommand is shared by four requests that differ only in the body byte: 1 in
            // requestTesterName, 2 in requestBlockTime, 3 here, and 5 in requestLockPin.
            val payload = resetTestCommand
            val body = byteArrayOf(3)
            sendCommand(payload, isWrite = false, body)
        }
    }

    /**
     * Exposes the device-name prefixes this manager accepts.
     */
    val namePrefixes: List<String> get() = supportedDeviceNames

    override fun getAddress(): MutableLiveData<String> = deviceAddress

    fun requestLockPin() {
        mainScope.launch {
            sendCommand(resetTestCommand, isWrite = false, byteArrayOf(5))
        }
    }

    fun requestResetLock() {
        mainScope.launch {
            // Sends calibrationCommand (23 91) as a read with no body.
            sendCommand(calibrationCommand, false)
        }
    }

    override fun getWeight(): MutableLiveData<Double> = testResult

    override fun getSerialNumber(): MutableLiveData<String> = serialNumber

    fun getTemperature(): MutableLiveData<String> = temperatureText

    override fun getDeviceTime(): MutableLiveData<LocalDateTime> = dateTime

    /** The status reset (04 FF with 00, then 01), written outside the queue. */
    override fun softReset() {
        // Does nothing unless the link is Connected. The two frames go out 200 ms apart through
        // writeRawPacket, outside the queue, so they neither wait for nor disturb queued commands.
        if (connectionState.value != ConnectionState.Connected) return
        mainScope.launch {
            writeRawPacket(stopTestCommand, byteArrayOf(0))
            delay(200)
            writeRawPacket(stopTestCommand, byteArrayOf(1))
        }
    }

    override fun getTestState(): MutableLiveData<CaptureState> = testState

    override fun getDeviceName(): String = deviceLabel

    override fun disableTester() {
        mainScope.launch {
            try {
                // Queues lockCommand (24 91) as a read with no body.
                sendCommand(lockCommand, false)
            } catch (e: Exception) {
                Log.e(TAG, "disableTester", e)
            }
        }
    }

    override fun getState(): MutableLiveData<ConnectionState> = connectionState

    /**
     * A bonded device connects at once. An unbonded one starts bonding, and the bond receiver
     * reports the outcome.
     */
    override fun connect(device: BluetoothDevice) {
        if (!hasBluetoothPermission()) return
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            Log.d(TAG, "Bonded")
            ioScope.launch {
                // connectGatt runs on the IO scope, so connectedGatt may still be null when the
                // log line below runs.
                connectedGatt = device.connectGatt(context, false, gattCallback)
            }
            // LiveData.value and CountDownTimer need the main thread and its Looper, so connect
            // must be called there.
            connectionState.value = ConnectionState.Connecting

            deviceAddress.postValue(device.address)
            this.device = device

            // device.name is assigned to a non-null String, so a device with no name makes this
            // line throw.
            val name: String = device.name
            if (name.startsWith("Mars-B")) {
                isSecondModel = false
                setDeviceLabel("ММ-ПАК-СИ3")
            } else {
                isSecondModel = true
                setDeviceLabel("ММ-ПАК-СИ2")
            }
            val timer = object : CountDownTimer(3000, 1000) {
                override fun onFinish() {
                    // After 3 seconds without Connected, the old gatt is closed and connect runs
                    // again while attempts remain. Once the limit is reached, the count returns to
                    // 0 and disconnect is called; on success, the count just returns to 0.
                    if (connectionState.value != ConnectionState.Connected && connectAttempts < maxConnectAttempts) {
                        connectAttempts += 1
                        hasBluetoothPermission()
                        connectedGatt?.disconnect()
                        connectedGatt?.close()
                        connect(device)
                    } else if (connectionState.value != ConnectionState.Connected && connectAttempts >= maxConnectAttempts) {
                        connectAttempts = 0
                        disconnect()
                    } else {
                        connectAttempts = 0
                    }
                }

                override fun onTick(millisUntilFinished: Long) {}
            }
            timer.start()
            Log.i(TAG, "Gatt: " + (connectedGatt == null))
        } else {
            Log.d(TAG, "Bond none")
            device.createBond()
            registerBondReceiver()
        }
    }

    fun setIgnitionState(enabled: Boolean) {
        ignitionState = enabled
    }

    override fun getTimeoutMillis(): Long = blockTime

    fun setTimeoutMillis(timeoutMillis: Long) {
        blockTime = timeoutMillis
    }

    /**
     * Asks with resetTestCommand and body 2.
     */
    override fun requestBlockTime() {
        mainScope.launch {
            Log.w(TAG, "ENTERED TO GET BLOCK TIME")
            sendCommand(resetTestCommand, false, byteArrayOf(2))
        }
    }

    fun setDeviceLabel(label: String) {
        deviceLabel = label
    }

    override fun requestBlockerState() {
        mainScope.launch {
            try {
                // The reply to versionCommand is acknowledged by a 0x41 byte 8 through the special
                // rule in the notification handler.
                sendCommand(versionCommand, false)
            } catch (e: Exception) {
                Log.e(TAG, "getBlockerState", e)
            }
        }
    }

    override suspend fun syncTime(time: LocalDateTime) {
        // Sends the same two raw frames as softReset, without checking the connection state. It
        // returns as soon as the coroutine is launched, not after the frames are written.
        mainScope.launch {
            writeRawPacket(stopTestCommand, byteArrayOf(0))
            delay(200)
            writeRawPacket(stopTestCommand, byteArrayOf(1))
        }
    }

    override fun requestTesterName() {
        mainScope.launch {
            Log.w(TAG, "ENTERED TO GET TESTER NAME")
            // The 21 91 reply handler reads a tester name only when byte 13 equals 1; this request
            // sends body 1.
            sendCommand(resetTestCommand, false, byteArrayOf(1))
        }
    }

    /**
     * Ignored during a reset. When a test is in progress and enableLock is false, a temperature
     * request is queued ahead of the start command, so the two go out in that order.
     */
    override fun startTest(enableLock: Boolean) {
        if (resetting) return
        mainScope.launch {
            if (inProgress && !enableLock) { sendCommand(temperatureCommand, isWrite = false) }
            sendCommand(startTestCommand, false)
            Log.d(TAG, "ENTERED TO START TEST")
        }
    }

    override fun getIgnitionState(): Boolean = ignitionState

    /**
     * Cancels any earlier reset coroutine and starts a new one; the new run creates its own
     * activeTest and sets resetting again.
     */
    override fun cancel() {
        commandJob?.cancel()
        commandJob = mainScope.launch { resetTestState() }
    }

    /**
     * Only requests the disconnect; the STATE_DISCONNECTED callback then closes the gatt, clears
     * the queue and resets the published state.
     */
    override fun disconnect() {
        if (!hasBluetoothPermission()) return
        connectedGatt?.disconnect()
    }
}
