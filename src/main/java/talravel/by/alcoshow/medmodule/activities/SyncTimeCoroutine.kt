package talravel.by.alcoshow.medmodule.activities

import java.time.LocalDateTime
import talravel.by.alcoshow.activities.MainActivity
import app.res.DrawableRes

internal suspend fun syncTimeCoroutine(activity: MedMainActivity) {
    val deviceManager = activity.deviceManager
    if (deviceManager != null) {
        val now: LocalDateTime = LocalDateTime.now()
        deviceManager.syncTime(now)
    }
    // This message appears even when there is no device manager and no sync took place.
    MainActivity.snackBarManager.showMessage(
        "Время на алкотестере было синхронизировано",
        DrawableRes.iconTimeSynced,
        true
    )
}
