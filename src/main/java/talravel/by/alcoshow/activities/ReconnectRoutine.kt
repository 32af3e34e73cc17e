package talravel.by.alcoshow.activities

import androidx.navigation.NavController
import app.bluetooth.Device
import kotlinx.coroutines.delay
import androidx.lifecycle.Lifecycle
import talravel.by.alcoshow.R
import talravel.by.alcoshow.fragments.AlcoFragment

/** Starts the current device after a short delay when the main screen is shown and nothing blocks it. */
internal class ReconnectRoutine(
    private val device: Device,
    private val activity: MainActivity,
    private val navController: NavController
) {
    suspend operator fun invoke() {
        // MA-300 waits 1.5 s, other models 0.3 s.
        delay(if (device.deviceName == "MA-300") 1_500L else 300L)
        // The checks run after the wait, so changes made during the delay are honoured.
        if (!activity.autoStart || AlcoFragment.isRunning() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || MainActivity.syncRunning
        ) {
            return
        }
        if (navController.currentDestination?.id == R.id.nav_main) {
            activity.bleDevice?.startTest()
        }
    }
}
