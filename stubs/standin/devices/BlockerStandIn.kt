// Stand-in devices (not the vendor's code): the BLE alcohol interlock ("blocker") the app's
// BlockerManager drives. GATT service b100: b101 notifies frames, b102 takes frames, b103 takes the
// link PIN, which must be written before the blocker answers. Frames (DL/T-645 style):
// 68 <6-byte address> 68 <control> <length> 00 <2-byte command> <data> <sum mod 256> 16, length =
// 2 + data size. Requests carry control 01 (read), 04 (write) or FF (start test) and the blocker's
// address or 99 99 99 99 99 99; replies carry 81/84 (read/write done) or C1/C4 (refused). A status
// report has control 41 and four flag bytes (little-endian) in place of the command.
// Start test (02 90): the tester warms up and waits for a breath (02 90 00). A breath ([blow], fed by
// the test): flow seen (02 90 01), breath done (02 90 02), result (03 90, per mille x 210, two bytes
// little-endian). A result within [limit] ends the test due (flags 0x400 and the top four) and
// opens a drive window of [unlockSeconds] (flag 0x8000); then the blocker reports its status.
// 20 91 (reset) ends a running test and is acknowledged with 84.
// 21 91 02 tells the blocker's clock, the window's end and the block's end (none: 0), in seconds.
// Operator PIN: 21 91 05 tells the wrong PINs so far and then asks for the PIN (23 91 00), as a read
// of 23 91 does; 00 91 reads the unlock code or takes a PIN (00 91 01, flag 0x200 and a status
// report, or 00 91 00).
// The blocker's settings, flags, unlock code and its PIN are what the test gives it; the breath is
// what it feeds it.
package standin.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID
import kotlin.math.roundToInt

class BlockerStandIn(
    private val address: ByteArray,
    private val linkPin: String,
    /** The operator's PIN for [unlockCode], as hex digits. */
    private val unlockPin: String,
    private val unlockCode: ByteArray,
) : BleStandIn() {
    var pollIntervalMs = 100
    var replyTimeoutMs = 600
    var retries = 3
    var ignitionInterlock = true
    var lockModeByte = 0
    var flags = 0x00000008
    var limit = 0.3
    var unlockSeconds = 900
    private var linked = false
    private var testing = false
    private var wrongPins = 0
    private var unlockedUntil = 0

    private val data = characteristic(uuid("b101"), BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val command = characteristic(uuid("b102"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    private val pin = characteristic(uuid("b103"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

    override val services = listOf(
        BluetoothGattService(uuid("b100"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(data)
            addCharacteristic(command)
            addCharacteristic(pin)
        }
    )

    override fun onWrite(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            pin.uuid -> linked = String(bytes, Charsets.UTF_8) == linkPin
            command.uuid -> if (linked) onFrame(bytes)
        }
    }

    private fun onFrame(frame: ByteArray) {
        if (frame.size < 15 || frame[0] != 0x68.toByte() || frame[7] != 0x68.toByte()) return
        if (sum(frame, frame.size - 2) != frame[frame.size - 2] || frame.last() != 0x16.toByte()) return
        val to = frame.copyOfRange(1, 7)
        if (!to.contentEquals(address) && !to.all { it == 0x99.toByte() }) return
        val control = frame[8].toInt() and 0xFF
        val code = (frame[11].toInt() and 0xFF) shl 8 or (frame[12].toInt() and 0xFF)
        val value = frame.copyOfRange(13, 13 + (frame[9] - 2))
        val read = control == 0x01
        when (code) {
            0x02FF -> reply(0x81, code)
            0x04FF -> reply(0x84, code)
            0x0591 -> reply(0x81, code, int(pollIntervalMs))
            0x0691 -> reply(0x81, code, int(replyTimeoutMs))
            0x0C91 -> reply(0x81, code, byteArrayOf(if (ignitionInterlock) 1 else 0))
            0x0791 -> reply(0x81, code, int(retries))
            0x2291 -> reply(0x81, code, byteArrayOf(lockModeByte.toByte()))
            0x1F91 -> reply(0x81, code, byteArrayOf(0))
            0x1291 -> reply(0x84, code)
            0x2091 -> {
                testing = false
                reply(0x84, code)
            }
            0x1091 -> status()
            0x0091 -> if (read) reply(0x81, code, unlockCode) else unlock(value)
            0x0290 -> {
                testing = true
                reply(0x81, code, byteArrayOf(0))
            }
            0x2391 -> reply(0x81, code, byteArrayOf(0))
            0x2191 -> when (value.firstOrNull()) {
                2.toByte() -> reply(0x81, code, byteArrayOf(2) + int(clock()) + int(unlockedUntil) + int(0))
                5.toByte() -> {
                    reply(0x81, code, byteArrayOf(5, wrongPins.toByte()))
                    reply(0x81, 0x2391, byteArrayOf(0))
                }
                else -> reply(if (read) 0xC1 else 0xC4, code)
            }
            else -> reply(if (read) 0xC1 else 0xC4, code)
        }
    }

    /** A PIN is sent as one byte per hex digit. */
    private fun unlock(digits: ByteArray) {
        val entered = digits.joinToString("") { "%x".format(it) }
        val ok = entered.equals(unlockPin, ignoreCase = true)
        reply(0x84, 0x0091, byteArrayOf(if (ok) 1 else 0))
        if (ok) {
            flags = flags or 0x200
            status()
        } else {
            wrongPins++
        }
    }

    /** Someone blows into the blocker's tester with this alcohol content (per mille); ignored unless a test runs. */
    fun blow(perMille: Double) = later {
        if (!testing) return@later
        testing = false
        reply(0x81, 0x0290, byteArrayOf(1))
        reply(0x81, 0x0290, byteArrayOf(2))
        val raw = (perMille * 210).roundToInt()
        reply(0x81, 0x0390, byteArrayOf(raw.toByte(), (raw shr 8).toByte()))
        if (perMille <= limit) {
            unlockedUntil = clock() + unlockSeconds
            flags = flags and 0xF0000400.toInt().inv() or 0x8000
        }
        status()
    }

    private fun clock() = (System.currentTimeMillis() / 1000).toInt()

    private fun status() = send(0x41, int(flags))

    /** A frame the blocker sends: a reply, or a report of its own (its clock, its tester's state). */
    fun reply(control: Int, code: Int, value: ByteArray = ByteArray(0)) =
        send(control, byteArrayOf((code shr 8).toByte(), code.toByte()) + value)

    private fun send(control: Int, body: ByteArray) {
        val head = byteArrayOf(0x68) + address + byteArrayOf(0x68, control.toByte(), body.size.toByte(), 0x00) + body
        notify(data, head + byteArrayOf(sum(head, head.size), 0x16))
    }

    private fun sum(bytes: ByteArray, count: Int): Byte {
        var s = 0
        for (i in 0 until count) s += bytes[i].toInt() and 0xFF
        return s.toByte()
    }

    private fun int(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
