/*
 * Runs for any preference change and ignores the key, re-reading every setting each time. The
 * three feature flags need both the stored switch and the matching paid feature to be available.
 * It then sets keep-screen-on, starts the delayed auto-start check and applies the settings.
 */
package talravel.by.alcoshow.activities

import android.view.WindowManager
import androidx.navigation.NavController
import app.bluetooth.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import auth.AuthMode

/** Applies preference-driven runtime behavior and schedules the delayed start check. */
internal class PreferenceApplyLambda(
    private val activity: MainActivity,
    private val device: Device,
    private val navController: NavController
) : (String) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") key: String) {
        // The "== true" check treats an availability value that is still null as unavailable.
        activity.changeMode =
            MainActivity.preferences.getBoolean("change_mode_switch", false) &&
                activity.paidFunViewModel.changeModeAvailable.value == true
        activity.recognitionEnabled =
            MainActivity.preferences.getBoolean("recognition_switch", false) &&
                activity.paidFunViewModel.recognitionAvailable.value == true
        activity.autoStart =
            MainActivity.preferences.getBoolean("auto_start_switch", false) &&
                activity.paidFunViewModel.autoStartAvailable.value == true
        // API mode comes from the second preference store and, unlike the flags above, needs no
        // paid feature.
        activity.apiMode = MainActivity.sharedPreferences.getBoolean("api_switch", false)
        // The screen stays on if any auth mode is set or any of the three settings is on;
        // otherwise the flag is cleared so an earlier setting does not linger.
        if (activity.getAuthMode() != AuthMode.EMPTY ||
            activity.settings.apiEnabled ||
            activity.settings.hideStatusBarsEnabled ||
            activity.settings.autoStartEnabled
        ) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // This scope is not bound to the activity's lifecycle. The routine runs on the main thread
        // without being awaited, so applySettings below runs before its delay ends.
        CoroutineScope(Dispatchers.Main).launch {
            ReconnectRoutine(device = device, activity = activity, navController = navController).invoke()
        }
        activity.applySettings()
    }
}
