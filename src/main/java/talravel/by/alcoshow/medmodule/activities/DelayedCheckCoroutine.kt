/*
 * Waits for the device to settle, then starts a test only if auto-start is on, change mode,
 * recognition and blocker are off, and the ready screen is showing.
 */
package talravel.by.alcoshow.medmodule.activities

import androidx.navigation.NavController
import app.bluetooth.Device
import kotlinx.coroutines.delay
import app.res.DrawableIds

internal class DelayedCheckCoroutine(
    private val device: Device,
    private val activity: MedMainActivity,
    private val navController: NavController
) {
    suspend fun invokeOn() {
        // MA-300 gets 1500 ms; every other device name gets 300 ms.
        if (device.getDeviceName() == "MA-300") {
            delay(1500)
        } else {
            delay(300)
        }
        if (activity.isAutoStartEnabled && !activity.isChangeModeEnabled && !activity.isRecognitionEnabled && !activity.isBlockerEnabled) {
            val currentDestination = navController.currentDestination
            if (currentDestination != null && currentDestination.id == DrawableIds.readyScreen) {
                activity.deviceManager?.startTest()
            }
        }
    }
}
