/*
 * Saves crash log code 2, pauses 100 ms, passes a null exception to ACRA's reporter, then restarts
 * the process through ProcessPhoenix.
 */
package talravel.by.alcoshow.activities

import android.app.Activity
import com.jakewharton.processphoenix.ProcessPhoenix
import app.crash.CrashLogCodeStore
import kotlinx.coroutines.delay
import org.acra.ACRA

/** Stores code 2, reports through ACRA and restarts the process. */
internal class CrashRestartRoutine(private val activity: Activity) {
    suspend operator fun invoke() {
        CrashLogCodeStore.INSTANCE.saveLogCode(activity.applicationContext, 2)
        delay(100L)
        ACRA.getErrorReporter().handleException(null)
        // Kept last, because the restart ends the current process.
        ProcessPhoenix.triggerRebirth(activity.applicationContext)
    }
}
