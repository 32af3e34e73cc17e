/*
 * Suspends five seconds after a command is sent, then drops it from the head of commandQueue and
 * advances the queue if it is still waiting there.
 */
package app.bluetooth

import android.util.Log
import kotlinx.coroutines.delay
import talravel.by.alcoshow.data.QueueCommand

@OptIn(ExperimentalStdlibApi::class)
private suspend fun BlockerManager.expireCommand(command: QueueCommand) {
    delay(5000L)
    val code = command.command.toHexString(HexFormat.Default)
    if (commandQueue.isNotEmpty())
        Log.e(TAG,"Code: ${command.command.toHexString(HexFormat.Default)} Old: ${command.timeStamp} New: ${commandQueue[0].timeStamp} ${command.timeStamp == commandQueue[0].timeStamp}")

    // Если та же самая ещё в очереди — убираем и продолжаем далее
    if (commandQueue.isNotEmpty() && command.timeStamp == commandQueue[0].timeStamp) {
        commandQueue.removeAt(0)
        Log.e(TAG, "Command Timed Out and removed $code")
        advanceQueue()
    }
}
