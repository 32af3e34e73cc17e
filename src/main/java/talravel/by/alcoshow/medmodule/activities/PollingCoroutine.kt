/*
 * Sends a condition request to the tonometer every 3000 ms in an endless loop, which ends only
 * when the calling coroutine is cancelled.
 */
package talravel.by.alcoshow.medmodule.activities

import app.bluetooth.SerialTonometer
import kotlinx.coroutines.delay

internal class PollingCoroutine(
    private val device: SerialTonometer
) {
    suspend fun invokeOn() {
        while (true) {
            device.sendCondition()
            delay(3000)
        }
    }
}
