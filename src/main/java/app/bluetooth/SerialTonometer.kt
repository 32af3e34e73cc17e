/*
 * Drives a blood-pressure monitor over a serial line. open() binds the port's streams and starts a
 * background reader thread, the send methods write framed two-letter commands, and the reader
 * gathers incoming bytes into packets that handlePacket decodes. Results reach observers through
 * the connectionState and messages LiveData, and the latest reading is kept in bloodPressure and
 * pulse. Link state comes from two timestamps: handlePacket records each reply, and sendCondition
 * posts Disconnected when no reply has come since its previous command. open() must run before any
 * send method, because the streams are lateinit and throw until assigned.
 */
package app.bluetooth

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.core.ByteFormat
import app.core.ConnectionState
import com.dk.uart.SerialPort
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.experimental.xor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SerialTonometer(private val context: Context) {

    private lateinit var serialPort: SerialPort
    private lateinit var outputStream: OutputStream
    private lateinit var inputStream: InputStream

    private val SOH = 0x01.toByte()
    private val STX = 0x02.toByte()
    private val ETX = 0x03.toByte()
    private val EOT = 0x04.toByte()
    private val ENQ = 0x05.toByte()
    private val NEW_LINE = '\n'.code.toByte()
    private val CR = '\r'.code.toByte()
    private val SPACE = ' '.code.toByte()

    private val SYN = 0x16.toByte()
    private val ACK = 0x06.toByte()
    private val NAK = 0x15.toByte()
    private val RESPONSE_BP_START = 0x1E.toByte()

    /**
     * Both timestamps are epoch milliseconds and start at 0, so the first sendCondition never
     * reports Disconnected.
     */
    private var lastCommandTime = 0L
    private var lastResponseTime = 0L

    /**
     * Used only for the delayed clearing post in handlePacket, which runs on Dispatchers.Default
     * rather than on the reader thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    private enum class Mode {
        Start, Stop, Condition, Empty
    }

    val connectionState = MutableLiveData(ConnectionState.Disconnected)
    private val messageSource = MutableLiveData<String>()
    val messages: LiveData<String> = messageSource
    /**
     * Written on the reader thread when an RB frame arrives, as two trimmed fields joined by a
     * slash, e.g. "80/120".
     */
    var bloodPressure = ""
        private set
    var pulse = ""
        private set
    private var mode = Mode.Empty

    /**
     * XORs the bytes from the first SOH to the last ETX and returns 0 if either is missing or ETX
     * comes first. For the RS command, 01^30^30^02^52^53^03 gives 0x01, since the two device-id
     * bytes cancel.
     */
    private fun computeChecksum(packet: ByteArray): Byte {
        var checksum = 0.toByte()

        // 检查校验和，从 SOH 开始到 ETX（包含 ETX）
        val sohIndex = packet.indexOfFirst { it == SOH }
        val etxIndex = packet.indexOfLast { it == ETX }

        if (sohIndex != -1 && etxIndex != -1 && sohIndex <= etxIndex) {
            for (i in sohIndex..etxIndex)
                checksum = checksum xor packet[i]
        }
        return checksum
    }

    /**
     * Length of a short status reply, whose status byte is at index 5, the last one.
     */
    private val packetReceiveCond = 6

    /**
     * Returns false instead of throwing when the range runs past the data, so a 29-byte packet
     * never matches at 28..29.
     */
    private fun matchesRange(data: ByteArray, value: ByteArray, range: IntRange): Boolean {
        if (range.first < 0 || range.last >= data.size) return false
        return data.slice(range).toByteArray().contentEquals(value)
    }

    private fun handlePacket(data: ByteArray) {
        lastResponseTime = System.currentTimeMillis()
        // Any packet marks the link Connected, even one that decodes to "Error" or to nothing.
        connectionState.postValue(ConnectionState.Connected)

        if (data.size == packetReceiveCond) {
            Log.e("DDD1","message: $mode")
            val str = when (data[5]) {
                ACK -> "ACK"
                NAK -> "NAK"
                else -> "Error"
            }
            messageSource.postValue(str)
        }
        // 测量结果
        else if (data.size > packetReceiveCond) {
            val detectRb = "RB".toByteArray()
            val detectRe = "RE".toByteArray()
            val detectBm = "BM".toByteArray()
            val detectBr = "BR".toByteArray()
            // RB needs at least 52 bytes because its pulse field ends at index 51. The other codes
            // sit at 28..29 and are only announced.
            when {
                // RB
                data.size > 51 && matchesRange(data, detectRb, 24..25) -> {
                    // Each field is three ASCII bytes, and trim drops padding, so " 80" becomes
                    // "80".
                    val minBp = String(data.slice(34..36).toByteArray()).trim()
                    val maxBp = String(data.slice(44..46).toByteArray()).trim()
                    val pulse = String(data.slice(49..51).toByteArray()).trim()
                    bloodPressure = "$minBp/$maxBp"
                    this.pulse = pulse
                    messageSource.postValue("RB")
                }
                // RE
                matchesRange(data, detectRe, 28..29) -> {
                    messageSource.postValue("RE")
                }
                // BM
                matchesRange(data, detectBm, 28..29) -> {
                    messageSource.postValue("BM")
                }
                // BR
                matchesRange(data, detectBr, 28..29) -> {
                    messageSource.postValue("BR")
                }

            }
        }

        // Posts an empty message 200 ms after each packet, so a status is visible only briefly.
        scope.launch {
            delay(200)
            messageSource.postValue("")
        }
    }

    private fun startReader() {
        // handlePacket and its LiveData posts run on this thread.
        Thread {
            var accumulationBuffer = ByteArray(0)
            val buffer = ByteArray(256)
            while (true) {
                val size = inputStream.read(buffer)
                // Every read is appended, so a packet may arrive in pieces of any size. A 6-byte
                // reply (ACK or NAK where a frame has STX) is whole as it is; a frame is whole once
                // the XOR over the buffer is non-zero. Only then is the buffer handled and cleared.
                if (size > 0) {
                    accumulationBuffer += buffer.copyOf(size)
                    // 校验和不为 0 时视为完整数据包
                    val checksum = computeChecksum(accumulationBuffer)
                    // A 6-byte buffer ending in ACK is handled at once, while 6 bytes with STX at
                    // index 5 are kept until the command and ETX arrive.
                    val isReply = accumulationBuffer.size == packetReceiveCond && accumulationBuffer[5] != STX
                    if (isReply || checksum != 0.toByte()) {
                        Log.w("DDD1", "Full packet ready: ${ByteFormat.format(accumulationBuffer, true)}")
                        // 处理完整数据
                        handlePacket(accumulationBuffer)
                        // 清空累积缓冲区
                        accumulationBuffer = ByteArray(0)
                    }
                    continue
                }
            }
        }.start()
    }

    @Throws(IOException::class)
    fun open() {
        // If this throws, the streams stay unassigned and no reader starts.
        serialPort = SerialPort(File("/dev/ttyS9"), 2400, 0)
        outputStream = serialPort.outputStream
        inputStream = serialPort.inputStream

        // Comes after both streams are assigned, because the reader thread reads inputStream at
        // once.
        startReader()
    }


    private val deviceId = "00".toByteArray()


    fun sendCondition() {
        // Runs before lastCommandTime is updated below, so a reply missing since the previous poll
        // shows here: a command at 1000 with the last reply at 500 gives -500 and posts
        // Disconnected.
        if (lastResponseTime - lastCommandTime < 0) {
            connectionState.postValue(ConnectionState.Disconnected)
        }
        val cmd = "RS".toByteArray()
        // Frame layout: two SYN bytes, SOH, device id, STX, command, ETX. The appended checksum
        // follows ETX, so it lies outside its own XOR.
        var packet = byteArrayOf(
            SYN, SYN,
            0x01,
            deviceId[0], deviceId[1],
            0x02,
            cmd[0], cmd[1],
            ETX
        )
        packet += computeChecksum(packet)

        // 发送数据
        outputStream.write(packet)
        outputStream.flush()
        // Set after the write, so the next call measures from this command.
        lastCommandTime = System.currentTimeMillis()
        Log.d("DDD1", "Condition command sent to tonometer")
    }

    fun sendStart() {
        val cmd = "ST".toByteArray()
        var packet = byteArrayOf(
            SYN, SYN,
            0x01,
            deviceId[0], deviceId[1],
            0x02,
            cmd[0], cmd[1],
            ETX
        )
        // For ST the XOR from SOH through ETX is 0x07.
        packet += computeChecksum(packet)

        // 发送数据
        outputStream.write(packet)
        outputStream.flush()
        mode = Mode.Start
        Log.d("DDD1", "Start command sent to tonometer")
        mode = Mode.Empty
    }

    fun sendStop() {
        val cmd = "SP".toByteArray()
        var packet = byteArrayOf(
            SYN, SYN,
            0x01,
            deviceId[0], deviceId[1],
            0x02,
            cmd[0], cmd[1],
            ETX
        )
        // For SP the XOR is 0x03, because 'S' and 'P' together cancel the 0x50 left after SOH and
        // STX.
        packet += computeChecksum(packet)
        // 发送数据
        outputStream.write(packet)
        outputStream.flush()
        Log.d("DDD1", "Stop command sent to tonometer")
    }
}
