/*
 * Counts down the given time in one-second ticks while the home screen is shown; if it finishes
 * there, navigates along the sleep action.
 */
package talravel.by.alcoshow.fragments

import android.os.CountDownTimer
import androidx.navigation.NavController
import app.res.DrawableIds

class SleepTimer(
    time: Long,
    private val navController: NavController,
    private val fragment: NewHomeFragment
) : CountDownTimer(time, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        val currentDestination = this.navController.currentDestination
        // Stop counting once the home screen is no longer shown
        if (currentDestination == null || currentDestination.id != DrawableIds.homeDestinationId) {
            // Cancels the fragment's sleepTimer field, which stops this timer only if it is that
            // field; cancelling skips onFinish.
            this.fragment.sleepTimer.cancel()
        }
    }

    override fun onFinish() {
        val currentDestination = navController.currentDestination
        if (currentDestination != null) {
            if (currentDestination.id == DrawableIds.homeDestinationId) {
                navController.navigate(DrawableIds.sleepActionId)
            }
        }
    }
}
