/*
 * Wraps the bytes in a QueueCommand and appends it to commandQueue. It sends the command at once
 * only when the queue was empty.
 */
package app.bluetooth

import android.util.Log
import talravel.by.alcoshow.data.QueueCommand

@OptIn(ExperimentalStdlibApi::class)
private suspend fun BlockerManager.enqueueCommand(command: ByteArray, isWrite: Boolean, value: ByteArray) {
    val queueCommand = QueueCommand(
        command = command,
        isWrite = isWrite,
        value = value
    )
    Log.w(TAG, "Queue: ${"${commandQueue.joinToString("|",transform = QueueCommandFormatter)}"}")
    // The command is still appended after sending, so it stays at the head until something removes
    // it.
    if (commandQueue.isEmpty()) {
        Log.w(TAG, "Send without queue ${command.toHexString()}")
        writeCommand(queueCommand)
    }
    commandQueue.add(queueCommand)
}
