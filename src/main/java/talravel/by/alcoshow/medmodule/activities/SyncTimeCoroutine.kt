/*
 * Sets the breathalyzer's clock to this device's current local date and time through the
 * activity's device manager.
 */
package talravel.by.alcoshow.medmodule.activities

import java.time.LocalDateTime
import talravel.by.alcoshow.activities.MainActivity
import app.res.DrawableRes

internal suspend fun syncTimeCoroutine(activity: MedMainActivity) {
    val deviceManager = activity.deviceManager
    if (deviceManager != null) {
        // LocalDateTime carries no zone, so the device receives wall-clock time in the system
        // default zone.
        val now: LocalDateTime = LocalDateTime.now()
        deviceManager.syncTime(now)
        // Shown only when a device manager took the time.
        MainActivity.snackBarManager.showMessage(
            "Время на алкотестере было синхронизировано",
            DrawableRes.iconTimeSynced,
            true
        )
    }
}
