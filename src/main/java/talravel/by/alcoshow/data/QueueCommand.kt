/*
 * A queued command as bytes, with a read/write flag, an optional value and a creation time in
 * milliseconds.
 */
package talravel.by.alcoshow.data

data class QueueCommand (
    val command: ByteArray,
    val isWrite: Boolean,
    val value: ByteArray = byteArrayOf(),
    val timeStamp: Long = System.currentTimeMillis(),
)
