/*
 * Runs a framed request/reply protocol with a BLE GATT device and publishes what it reports
 * through LiveData. Connecting goes connect, then onConnectionStateChange, discoverServices,
 * onServicesDiscovered and setUpServices. The first notification received while Connecting
 * supplies the six-byte device number, and sendConnectHandshake then moves the state to Connected,
 * either directly or through PIN verification in verifyAndStart. Every outgoing frame is 0x68, the
 * device number, an optional two-byte prefix and payload, a byte-sum checksum and 0x16. Replies
 * are matched to waiting coroutines through CompletableDeferred fields that the notification
 * callback completes.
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
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.core.CaptureState
import app.core.ConnectionState
import app.core.SnackbarHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Lint's permission check is suppressed for the whole class, so most entry points call
 * hasBluetoothPermission at run time before they touch the GATT.
 */
@SuppressLint("MissingPermission")
class AlcoTesterBleClient(
    internal val context: Context,
    private val snackBarManager: SnackbarHelper
) : Device {
    companion object {
        // Main UUIDs
        // Parsed when first used, so that the class loads.
        internal val SERVICE_UUID: UUID by lazy { UUID.fromString("") }
        internal val CHARACTERISTIC_UUID: UUID by lazy { UUID.fromString("") }
        internal val WRITE_CHARACTERISTIC_UUID: UUID by lazy { UUID.fromString("") }
        internal val CCC_DESCRIPTOR_UUID: UUID by lazy { UUID.fromString("") }

        /**
         * Start byte of every frame; the device number always follows it directly.
         */
        private val conStart = byteArrayOf(
            0x68
        )

        /**
         * Each prefix is two bytes placed right after the device number in outgoing frames;
         * replies carry a pair at bytes 11 and 12, which checkVerifyPacket compares with
         * prefix_verify.
         */
        private val prefix_switchCommandRec = byteArrayOf(
            0x01, 0x90.toByte()
        )
        private val prefix_switchNotify = byteArrayOf(
            0x02, 0x90.toByte()
        )
        private val prefix_setBlowMode = byteArrayOf(
            0x03, 0xff.toByte()
        )
        // Reset STATUS
        private val prefix_reset = byteArrayOf(
            0x04, 0xff.toByte()
        )
        private val prefix_200 = byteArrayOf(
            0x1e, 0x91.toByte()
        )
        private val prefix_201 = byteArrayOf(
            0x15, 0x91.toByte()
        )
        private val prefix_202 = byteArrayOf(
            0x16, 0x91.toByte()
        )
        private val prefix_21 = byteArrayOf(
            0x20, 0x91.toByte()
        )
        // Verify PIN
        private val prefix_verify = byteArrayOf(
            0x00, 0xa2.toByte()
        )
        /**
         * Sent by awaitConnectionCheck; the PIN-state reply is handled by updateLocalPin.
         */
        private val prefix_setPin = byteArrayOf(
            0x04, 0xa2.toByte()
        )
        /**
         * Sent by sendResetPin.
         */
        private val prefix_pinOff = byteArrayOf(
            0x0f, 0x90.toByte()
        )
        /**
         * Sent by sendRefresh.
         */
        private val prefix_timePage = byteArrayOf(
            0x10, 0x90.toByte()
        )
        /**
         * Time limit for each reply wait in sendStatusCommand.
         */
        private const val NRF_RETIRE_MILLIS = 4000L
        private val ALERT_ICON = android.R.drawable.ic_dialog_alert
    }

    /**
     * Value returned by getTimeoutMillis. A blow-time reply overwrites it with byte 14 × 100, so a
     * byte of 0x0F (15) gives 1500 ms.
     */
    private var blowTime = 3000L

    /**
     * Pending PIN verification; checkVerifyPacket completes it, and connect or a disconnect
     * cancels it.
     */
    private var verifyResult: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    /**
     * Pending PIN-state query; updateLocalPin completes it, and it is cancelled in the same places
     * as verifyResult.
     */
    private var authResult: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    private var connected = false
    /**
     * Taken from byte 13 of the PIN-state reply; it selects the pre-blow delay in handleStatusCode
     * and is the fallback answer of awaitConnectionCheck.
     */
    private var pinOk = false
    /**
     * Set when verification fails and cleared by connect; callers read it through isWrongPin.
     */
    private var wrongPin = false
    /**
     * Holds the keys ta500_pin and ta500_switch, which getPinText and isPinEnabled read.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val main = CoroutineScope(Dispatchers.Main)
    private val logTag = ""
    internal var service: BluetoothGattService? = null
    private var gatt: BluetoothGatt? = null
    // GATT, через который отправляются команды
    internal var commandGatt: BluetoothGatt? = null
    internal var characteristic: BluetoothGattCharacteristic? = null
    /**
     * sendRaw dereferences this with !!, so it must be set before any framed command is sent.
     */
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    internal var cccDescriptor: BluetoothGattDescriptor? = null
    /**
     * Limits the handshake to one per connection; connect and a disconnect clear it.
     */
    private var connectSent = false
    internal val connectTimer = ConnectTimeoutTimer(this, snackBarManager)
    /**
     * Filled from bytes 1..6 of the first notification while Connecting. Every frame builder reads
     * it, so sending anything before then throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceNumber: ByteArray

    /** === UI / LiveData === **/
    val liveAddress = MutableLiveData("")
    val liveBlowValue = MutableLiveData<Double?>(0.0)
    val liveResult = MutableLiveData<String?>("---")
    private val deviceAddress = MutableLiveData("")
    /**
     * True while runStatusReset runs; meanwhile startTest does nothing, and status and result
     * packets are dropped.
     */
    private var resetting = false
    /**
     * The single soft-reset job; softReset cancels the previous one before it starts another.
     */
    private var pollJob: Job? = null
    /**
     * Completed by a notification whose byte 8 is 0x84 while resetting is true.
     */
    private var resetResp: CompletableDeferred<Unit>? = null
    private var deviceName = ""
    val liveTime = MutableLiveData<LocalDateTime?>()
    val livePhase: MutableLiveData<CaptureState> = MutableLiveData<CaptureState>()
    private val state = MutableLiveData<ConnectionState>()

    /**
     * Only asks the stack to disconnect; the state cleanup and gatt.close happen later in
     * onConnectionStateChange.
     */
    override fun disconnect() {
        if (!hasBluetoothPermission()) return
        gatt?.disconnect()
    }

    private fun getPinText(): String {
        // Returns an empty string when no PIN is stored.
        return prefs.getString("ta500_pin", "") ?: ""
    }

    override fun getAddress(): MutableLiveData<String> = liveAddress

    override fun getDeviceAddress(): MutableLiveData<String> = deviceAddress

    override fun getDeviceTime(): MutableLiveData<LocalDateTime?> {
        return liveTime
    }

    override fun getTimeoutMillis(): Long = blowTime

    fun setBlowTime(time: Long) {
        blowTime = time
    }

    override fun getTestState(): MutableLiveData<CaptureState> = livePhase

    override fun getDeviceName(): String {
        return deviceName
    }

    fun setDeviceName(name: String) {
        deviceName = name
    }

    override fun displayLive(): MutableLiveData<String?> {
        return liveResult
    }

    override fun getWeight(): MutableLiveData<Double?> = liveBlowValue

    override fun getState(): MutableLiveData<ConnectionState> {
        return state
    }

    /**
     * Delegates to reset, which does nothing unless the state is Connected.
     */
    override fun stopTest() {
        reset()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // The value must be present; a notification without one throws here.
            val rawBytes = characteristic?.value!!
            // Uppercase two-digit hex joined by single spaces, so element n of hexText.split(" ")
            // is byte n; the branches below index into it that way.
            val hexText = rawBytes.joinToString(" ") { "%02X".format(it) }
            Log.i("", "Here")
            // Notifications are handled only in Connecting and Connected; in any other state they
            // are dropped.
            when (state.value) {
                ConnectionState.Connecting -> {
                    // checkVerifyPacket returns true only for a rejected verify reply, which ends
                    // handling here.
                    if (checkVerifyPacket(rawBytes)) return
                    deviceNumber = rawBytes.sliceArray(1..6)
                    // Every packet in this state gets this far, but connectSent lets the handshake
                    // go out only once.
                    sendConnectHandshake(gatt!!)
                    liveAddress.postValue(
                        "" + deviceNumber.sliceArray(0 until 4).joinToString("") { "%02X".format(it) } +
                            "".format(deviceNumber[4]) + "".format(deviceNumber[5])
                    )
                }

                ConnectionState.Connected -> {
                    if (checkVerifyPacket(rawBytes)) return
                    // Every packet that is not a rejected verify reply goes to BleListenerRegistry
                    // before it is parsed here. Bytes up to index 12 are read without a length
                    // check.
                    BleListenerRegistry.onPacketReceived(rawBytes)
                    // Reset acknowledgement: it releases the sendStatusCommand that is waiting on
                    // resetResp.
                    if (resetting && rawBytes[8] == 0x84.toByte()) {
                        resetResp?.let { if (!it.isCompleted) it.complete(Unit) }
                    }
                    // Branch key built from bytes 11 and 12.
                    val posTypeHex = "${"".format(rawBytes[11])} ${"".format(rawBytes[12])}"
                    // During a reset, status and result packets are dropped so they cannot change
                    // livePhase.
                    if (resetting && (posTypeHex == "02 90" || posTypeHex == "03 90")) {
                        Log.w(logTag, "Ignored test packet during reset: $posTypeHex ($hexText)")
                        return
                    }
                    when (posTypeHex) {

                        //Device time
                        "01 ff" -> {
                            // Hex pairs 13 to 17 are joined without separators and parsed with the
                            // formatter; text that does not match makes parse throw.
                            val bytes = hexText.split(" ")
                            val timeStr = "${bytes[13]}${bytes[14]}${bytes[15]}${bytes[16]}${bytes[17]}"
                            val time = LocalDateTime.parse(timeStr, DateTimeFormatter.ofPattern(""))
                            liveTime.postValue(time)
                        }

                        "02 11" -> {
                            CoroutineScope(Dispatchers.IO).launch {
                                showToast(hexText)
                            }
                        }

                        // BLOW TIME
                        "06 a2" -> {
                            blowTime = (rawBytes[14] * 100).toLong()
                            Log.w("", "HLX BlowTime: $blowTime")
                        }

                        //PIN state
                        "04 a2" -> {
                            updateLocalPin(rawBytes)
                        }

                        "02 90" -> {
                            // Byte 13 as two hex digits; for example 0x01 gives "01", which
                            // handleStatusCode maps to InProgress.
                            val statusHex = hexText.split(" ")[13]
                            handleStatusCode(statusHex)
                        }

                        // Alko value
                        "03 90" -> {
                            val res = hexText.split(" ")
                            // Little-endian 16-bit value with byte 13 low and byte 14 high,
                            // divided by 210. Bytes 2A 00 give 42/210 = 0.2; bytes 00 01 give
                            // 256/210 ≈ 1.219.
                            val a = res[13].toInt(16).toDouble()
                            val b = res[14].toInt(16).toDouble()
                            liveBlowValue.postValue((b * 256 + a) / 210)
                            livePhase.postValue(CaptureState.Result)
                        }

                        "08 90" -> {
                            val dataBytes = hexText.split(" ")
                            // Byte 13 is shown in decimal, so 0x0A appears as "10".
                            liveResult.postValue(dataBytes[13].toInt(16).toString())
                        }

                        else -> {

                        }
                    }
                    Log.d("", hexText)
                    Log.e("", posTypeHex)
                }

                else -> {}
            }
            hasBluetoothPermission()
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Clears all per-connection state so the next connect starts fresh. Coroutines
                // waiting on the cancelled deferreds resume and take their fallback return paths.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connectSent = false
                    verifyResult?.cancel()
                    verifyResult = null
                    authResult?.cancel()
                    authResult = null
                    pinOk = false
                    state.postValue(ConnectionState.Disconnected)
                    deviceAddress.postValue("")
                    liveAddress.postValue("")
                    connected = false
                    gatt.close()
                    return
                }

                // Discovery result arrives in onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> if (hasBluetoothPermission()) gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            hasBluetoothPermission()
            // The MTU request goes out before the status check, so it is sent even when discovery
            // failed.
            gatt.requestMtu(512)
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // setUpServices runs on the IO scope, off the binder callback thread.
            scope.launch {
                setUpServices(gatt)
            }
        }
    }

    /**
     * The payload is 0x01 plus the UTF-8 PIN; PIN "1234" gives 01 31 32 33 34. verifyResult is
     * created before sending so a fast reply finds it. A send failure, a 5 s timeout or a
     * cancellation all yield false.
     */
    private suspend fun verifyService(): Boolean {
        Log.i("", "Entered to verifyService")
        verifyResult = CompletableDeferred()
        if (!sendCommandWithArg(prefix_verify, byteArrayOf(0x01) + getPinText().toByteArray(Charsets.UTF_8))) {
            verifyResult = null
            return false
        }
        val ok = try {
            withTimeoutOrNull(5000L) { verifyResult!!.await() } ?: false
        } catch (e: CancellationException) {
            false
        } finally {
            verifyResult = null
        }
        return ok
    }

    // Connect to device
    override fun connect(device: BluetoothDevice) {
        if (!hasBluetoothPermission()) return
        if (state.value == ConnectionState.Connected) return

        if ((device.name == "" || device.name == "") && !isPinEnabled()) return

        // сброс состояния перед коннектом
        connectSent = false
        wrongPin = false
        verifyResult?.cancel()
        verifyResult = null
        authResult?.cancel()
        authResult = null
        pinOk = false
        gatt?.close()
        gatt = null

        gatt = device.connectGatt(context, false, gattCallback)
        state.value = ConnectionState.Connecting
        deviceAddress.postValue(device.address)
        deviceName = device.name ?: ""
        if (deviceName == "") blowTime = 1500
    }

    /**
     * Each field is sent as BCD: its decimal digits are read as hex, so minute 45 becomes 0x45,
     * and the year keeps only its last two digits. Does nothing unless the state is Connected.
     */
    override suspend fun syncTime(time: LocalDateTime) {
        if (state.value != ConnectionState.Connected) return
        if (!hasBluetoothPermission()) return
        val pack = byteArrayOf(
            (time.year % 100).toString().toInt(16).toByte(),
            time.monthValue.toString().toInt(16).toByte(),
            time.dayOfMonth.toString().toInt(16).toByte(),
            time.hour.toString().toInt(16).toByte(),
            time.minute.toString().toInt(16).toByte(),
            time.second.toString().toInt(16).toByte()
        )
        // This frame gets the checksum but no 0x16; the terminator goes out as a separate one-byte
        // write after 50 ms.
        val data = conStart + deviceNumber + byteArrayOf() + pack
        val commands = data + byteArrayOf(checksum(data))
        val gattServ = gatt?.getService(SERVICE_UUID)
        val gattChar = gattServ?.getCharacteristic(CHARACTERISTIC_UUID)
        gattChar?.value = commands
        val res = gatt?.writeCharacteristic(gattChar) == true
        if (res) Log.d("", "Data sended: ${commands.joinToString(" ") { "%02X".format(it) }}")
        else Log.d("", "Data don't sended")
        // Gives the first write time to finish, because Android rejects a GATT write issued while
        // another one is still pending.
        delay(50)
        gattChar?.value = byteArrayOf(0x16)
        gatt?.writeCharacteristic(gattChar)
    }

    /**
     * Restarts the reset sequence on the IO scope and replaces any job already running.
     */
    override fun softReset() {
        pollJob?.cancel()
        pollJob = scope.launch { runStatusReset() }
    }

    /**
     * Makes up to three attempts; each sends mode 0x00, waits 250 ms, then sends mode 0x01, and
     * both sends need an acknowledgement. If every first send times out, this takes 400 + 3 ×
     * (4000 + 600) = 14,200 ms before giving up. resetting is cleared on both the success and the
     * failure path.
     */
    private suspend fun runStatusReset() {
        resetting = true
        delay(400)
        repeat(3) { attempt ->
            Log.w(logTag, "STATUS reset attempt ${attempt + 1}")
            if (sendStatusCommand(0x00)) {
                delay(250)
                if (sendStatusCommand(0x01)) {
                    Log.i(logTag, "STATUS reset completed")
                    resetting = false
                    resetResp = null
                    return
                }
            }
            delay(600)
        }
        Log.e(logTag, "STATUS reset failed after retries")
        resetting = false
        resetResp = null
    }

    /**
     * resetResp is assigned before sending so an early acknowledgement is not lost; it returns
     * true only if the reply arrives within NRF_RETIRE_MILLIS.
     */
    private suspend fun sendStatusCommand(mode: Byte): Boolean {
        val response = CompletableDeferred<Unit>()
        resetResp = response
        if (!sendFramed(prefix_reset, byteArrayOf(mode))) {
            resetResp = null; return false
        }
        val ok = withTimeoutOrNull(NRF_RETIRE_MILLIS) { response.await() } != null
        resetResp = null
        return ok
    }

    /**
     * Builds a nine-byte frame: start byte, device number, checksum and 0x16. It writes through
     * gatt and the CHARACTERISTIC_UUID characteristic, not through sendRaw, and the result is only
     * logged.
     */
    override fun reset() {
        if (state.value != ConnectionState.Connected) return
        if (!hasBluetoothPermission()) return
        val pack = byteArrayOf()
        val data = conStart + deviceNumber + pack
        val commands = data + byteArrayOf(checksum(data), 0x16)
        val gattServ = gatt?.getService(SERVICE_UUID)
        val gattChar = gattServ?.getCharacteristic(CHARACTERISTIC_UUID)
        gattChar?.value = commands
        val res = gatt?.writeCharacteristic(gattChar) == true
        if (res) Log.d("", "Data sended: ${commands.joinToString(" ") { "%02X".format(it) }}")
        else Log.d("", "Data don't sended")
    }

    /**
     * Ignored while a reset runs. Without a PIN it first calls reset and waits 600 ms before
     * writing the start frame.
     */
    override fun startTest(pin: Boolean) {
        if (resetting) return
        scope.launch {
            if (state.value != ConnectionState.Connected) return@launch
            if (!hasBluetoothPermission()) return@launch
            if (!pin) {
                reset()
                delay(600)
            }
            val data = conStart + deviceNumber + byteArrayOf()
            val commands = data + byteArrayOf(checksum(data), 0x16)
            val gattServ = gatt?.getService(SERVICE_UUID)
            val gattChar = gattServ?.getCharacteristic(CHARACTERISTIC_UUID)
            gattChar?.value = commands
            val res = gatt?.writeCharacteristic(gattChar) == true
            if (res) Log.d("", "Data sended: ${commands.joinToString(" ") { "%02X".format(it) }}")
            else Log.d("", "Data don't sended")
        }
    }

    /**
     * True only when the switch is on and a non-empty PIN is stored.
     */
    private fun isPinEnabled(): Boolean =
        prefs.getBoolean("ta500_switch", false) && (prefs.getString("ta500_pin", "")?.isNotEmpty() == true)

    // helper: отправка пакета с автофрейммингом
    private fun sendFramed(prefix: ByteArray, payload: ByteArray): Boolean {
        // Does not check permission itself; sendRaw does that before writing.
        val data = conStart + deviceNumber + prefix + payload
        val out = data + checksumTrailer(data)
        return sendRaw(out)
    }

    /**
     * Same frame as sendFramed but with only the prefix as its body.
     */
    private fun sendPacket(preface: ByteArray): Boolean {
        val data = conStart + deviceNumber + preface + byteArrayOf()
        val out = data + checksumTrailer(data)
        if (!hasBluetoothPermission()) return false
        return sendRaw(out)
    }


    fun sendRefresh() { sendPacket(prefix_timePage) }

    // helper: сырая запись в BLE
    internal fun sendRaw(chunk: ByteArray): Boolean {
        if (!hasBluetoothPermission()) {
            Toast.makeText(context, "Нет разрешений", Toast.LENGTH_SHORT).show()
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val res =
                commandGatt?.writeCharacteristic(writeCharacteristic!!, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            if (res == BluetoothStatusCodes.SUCCESS) {
                Log.d(logTag, "Data sent: ${chunk.joinToString { "%02X".format(it) }}")
            } else {
                Log.e("", "Error to send. Status: $res")
            }
            res == BluetoothStatusCodes.SUCCESS
        } else {
            writeCharacteristic!!.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            writeCharacteristic!!.value = chunk
            val res = commandGatt?.writeCharacteristic(writeCharacteristic!!)
            if (res == true) Log.d(logTag, "Data sent: ${chunk.joinToString { "%02X".format(it) }}")
            else Log.e("", "Error to send. Status: $res")
            res == true
        }
    }

    /**
     * Same layout as sendFramed; it checks permission here as well as in sendRaw.
     */
    private fun sendCommandWithArg(prefix: ByteArray, arg: ByteArray): Boolean {
        val data = conStart + deviceNumber + byteArrayOf() + prefix + arg
        val out = data + checksumTrailer(data)
        if (!hasBluetoothPermission()) {
            Toast.makeText(context, "Нет разрешений", Toast.LENGTH_SHORT).show()
            return false
        }
        return sendRaw(out)
    }

    // обработчик кода статуса на "02 90"
    private fun handleStatusCode(statusHex: String) {
        if (resetting) return
        when (statusHex) {
            "00" -> { scope.launch {
                Log.w("", "Device name: $deviceName")
                livePhase.postValue(CaptureState.Wait)
                when (deviceName) {
                    "MA-300", "MM-250" -> delay(600)
                    "TA-500", "HLX-BLE-18" -> delay(if (pinOk) 4000 else 300)
                }
                livePhase.postValue(CaptureState.Blow)
            } }
            "01" -> livePhase.postValue(CaptureState.InProgress)
            "02" -> livePhase.postValue(CaptureState.Finish)
            "03" -> livePhase.postValue(CaptureState.Error)
            "04" -> softReset()
        }
    }

    /**
     * Acts only while a verification is pending, and only on packets longer than 13 bytes with
     * byte 8 equal to 0x81 and bytes 11..12 equal to prefix_verify. A nonzero byte 13 means the
     * PIN was accepted. If byte 13 is 0x00, the pending check completes with false and this
     * returns true; an accepted reply returns false and continues normal parsing.
     */
    private fun checkVerifyPacket(bytes: ByteArray): Boolean {
        val result = verifyResult ?: return false
        if (bytes.size > 13 && bytes[8] == 0x81.toByte()) {
            val isVerify = bytes.sliceArray(11..12).contentEquals(prefix_verify)
            if (!isVerify) return false
            val ok = bytes[13] != 0x00.toByte()
            result.complete(ok)
            verifyResult = null
            return !ok
        }
        return false
    }

    /**
     * Packets of 13 bytes or fewer are ignored; otherwise pinOk follows byte 13 and any waiting
     * authResult is completed.
     */
    private fun updateLocalPin(bytes: ByteArray) {
        if (bytes.size > 13) {
            pinOk = bytes[13].toInt() != 0
            authResult?.let {
                if (!it.isCompleted) it.complete(pinOk)
            }
        }
    }

    /**
     * On success it marks the connection Connected and starts the post-connect sequence; on
     * failure it flags the wrong PIN and disconnects.
     */
    private suspend fun verifyAndStart() {
        val verified = verifyService()
        if (!verified) {
            showInvalidPinAndDisconnect(); return
        }
        state.postValue(ConnectionState.Connected)
        connected = true
        startNotifyLoop()
    }

    /**
     * Disconnects both handles; the state cleanup follows in onConnectionStateChange.
     */
    private fun showInvalidPinAndDisconnect() {
        wrongPin = true
        connected = false

        // Покажем понятное сообщение пользователю
        snackBarManager.show("Неверный пин-код", ALERT_ICON)

        // Отключимся
        if (!hasBluetoothPermission()) return
        gatt?.disconnect()
        commandGatt?.disconnect()
    }

    fun sendResetPin() {
        sendPacket(prefix_pinOff)
    }

    /**
     * Builds a fresh list on every read: four entries, plus two more when isPinEnabled is true.
     */
    val supportedNames: List<String> get() {
        val list = arrayListOf<String>("", "", "", "")
        if (isPinEnabled()) {
            list.add("")
            list.add("")
        }
        return list
    }

    // Сумма байтов по модулю 256
    private fun checksum(array: ByteArray): Byte {
        var result = 0
        array.forEach {
            result += it.toUByte().toInt()
            if (result >= 256) result -= 256
        }
        return result.toByte()
    }

    // Контрольная сумма (по модулю 256) и завершающий байт 0x16
    internal fun checksumTrailer(array: ByteArray): ByteArray {
        var result = 0
        array.forEach {
            result += it.toUByte().toInt()
            if (result >= 256) result -= 256
        }
        return byteArrayOf(result.toByte(), 0x16)
    }

    /**
     * Sends the PIN-state query and waits up to 2 s for the reply to complete authResult. A send
     * failure, a timeout or a cancellation all return the current pinOk.
     */
    private suspend fun awaitConnectionCheck(): Boolean {
        authResult = CompletableDeferred()
        if (!sendPacket(prefix_setPin)) {
            authResult = null; return pinOk
        }
        val r = try {
            withTimeoutOrNull(2000L) { authResult!!.await() } ?: pinOk
        } catch (e: CancellationException) {
            pinOk
        } finally {
            authResult = null
        }
        return r
    }

    /**
     * Runs once per connection and only while Connecting. If the write is rejected it returns
     * without changing state; otherwise it sets Connected directly or runs verifyAndStart after
     * 500 ms.
     */
    private fun sendConnectHandshake(gatt: BluetoothGatt) {
        if (connectSent) return
        if (state.value != ConnectionState.Connecting) return
        connectSent = true
        val data = conStart + deviceNumber + byteArrayOf()
        val commands = data + byteArrayOf(checksum(data), 0x16)
        val gattServ = gatt.getService(SERVICE_UUID)
        val gattChar = gattServ?.getCharacteristic(CHARACTERISTIC_UUID)
        gattChar?.value = commands
        gattChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (!hasBluetoothPermission()) return
        val res: Boolean = gatt.writeCharacteristic(gattChar)
        if (res) Log.d("", "Data sended: ${commands.joinToString(" ") { "%02X".format(it) }}")
        else return
        if (deviceName != "" && deviceName != "") {
            state.postValue(ConnectionState.Connected)
            connected = true
        } else {
            scope.launch {
                delay(500)
                verifyAndStart()
            }
        }
    }

    /**
     * BLUETOOTH_CONNECT is checked on API 31+, and BLUETOOTH below that.
     */
    internal fun hasBluetoothPermission(): Boolean {
        val permission = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH)
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs a single timed sequence, not a loop: base frame, PIN-state query, a frame carrying the
     * UTF-8 PIN, then the base frame again, 500 ms apart. It stops early if the state is no longer
     * Connected.
     */
    private fun startNotifyLoop() {
        scope.launch {
            delay(500L)
            if (state.value != ConnectionState.Connected) return@launch
            if (!hasBluetoothPermission()) return@launch
            val data = conStart + deviceNumber + byteArrayOf()
            val commands = data + byteArrayOf(checksum(data), 0x16)
            val gattServ = gatt?.getService(SERVICE_UUID)
            val gattChar = gattServ?.getCharacteristic(CHARACTERISTIC_UUID)
            // Every step reuses the same characteristic object with its default write type;
            // results are only logged.
            suspend fun writeLocal(cmd: ByteArray) {
                gattChar?.value = cmd
                val res = gatt?.writeCharacteristic(gattChar) == true
                if (res) Log.d("", "Data sended: ${cmd.joinToString(" ") { "%02X".format(it) }}") else Log.d("", "Data don't sended")
            }
            writeLocal(commands)
            delay(500)
            awaitConnectionCheck()
            delay(500)
            val pinData = conStart + deviceNumber + byteArrayOf() + getPinText().toByteArray(Charsets.UTF_8)
            val pinOut = pinData + byteArrayOf(checksum(pinData), 0x16)
            writeLocal(pinOut)
            delay(500)
            val lastData = conStart + deviceNumber + byteArrayOf()
            val lastOut = lastData + byteArrayOf(checksum(lastData), 0x16)
            writeLocal(lastOut)
        }
    }

    fun isWrongPin(): Boolean = wrongPin

    /**
     * Lets callers clear the flag; connect also clears it.
     */
    fun setWrongPin(value: Boolean) {
        wrongPin = value
    }
}
