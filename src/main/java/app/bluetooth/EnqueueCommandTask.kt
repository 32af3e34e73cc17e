package app.bluetooth

import android.util.Log
import talravel.by.alcoshow.data.QueueCommand

@OptIn(ExperimentalStdlibApi::class)
private suspend fun BlockerManager.runSuspend(command: ByteArray, withInitial: Boolean, afterInitial: ByteArray) {
    val queueCommand = QueueCommand(
        command = command,
        withInitial = withInitial,
        afterInitial = afterInitial
    )
    Log.w(tag, "Queue: ${"${commandQueue.joinToString("|",transform = QueueCommandFormatter)}"}")
    // The emptiness check comes before the add, so only the first queued command is written here.
    if (commandQueue.isEmpty()) {
        Log.w(tag, "Send without queue ${command.toHexString()}")
        tryWriteCommand(queueCommand)
    }
    // The command is added even when already sent, so it stays at the head until removed.
    commandQueue.add(queueCommand)
}
