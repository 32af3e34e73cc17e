// Stand-in devices (not the vendor's code): the base of a device on a byte line (UART or USB
// serial). The app's writes reach [fromHost]; what the device [send]s the app reads chunk by chunk,
// one chunk per read as a serial driver hands them on.
package standin.devices

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

abstract class LineDevice {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private var rest: ByteArray? = null

    /** Bytes the app wrote to the line. */
    abstract fun fromHost(bytes: ByteArray)

    /** Longest piece the line hands on at once; a longer message reaches the app in several reads. */
    var chunk = Int.MAX_VALUE

    protected fun send(bytes: ByteArray) {
        for (start in bytes.indices step chunk) chunks.put(bytes.copyOfRange(start, minOf(bytes.size, start + chunk)))
    }

    /** The app's read: the next chunk (or what is left of it) within timeoutMs (0: no limit), else -1. */
    fun read(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Long): Int {
        val chunk = rest ?: (if (timeoutMs <= 0) chunks.take() else chunks.poll(timeoutMs, TimeUnit.MILLISECONDS))
            ?: return -1
        val n = minOf(length, chunk.size)
        System.arraycopy(chunk, 0, buffer, offset, n)
        rest = if (n < chunk.size) chunk.copyOfRange(n, chunk.size) else null
        return n
    }

    companion object {
        private val attached = ConcurrentHashMap<String, LineDevice>()

        /** Puts the device on a line: a UART path such as /dev/ttyS9, or a USB device name. */
        fun attach(path: String, device: LineDevice) {
            attached[path] = device
        }

        fun detach(path: String) {
            attached.remove(path)
        }

        fun at(path: String): LineDevice? = attached[path]
    }
}
