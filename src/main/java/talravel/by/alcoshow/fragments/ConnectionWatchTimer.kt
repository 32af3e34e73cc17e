package talravel.by.alcoshow.fragments

import android.os.CountDownTimer
import androidx.navigation.NavController
import app.core.ConnectionState
import app.res.DrawableIds

/**
 * A five-second watch with one-second ticks. It keeps running only while home is shown and the
 * connection is Connected.
 */
class ConnectionWatchTimer(
    private val navController: NavController,
    private val fragment: NewHomeFragment
) : CountDownTimer(5000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        val currentDestination = navController.currentDestination
        if (currentDestination != null) {
            if (currentDestination.id == DrawableIds.homeDestinationId) {
                val connection = this.fragment.bleConnection
                val state = connection?.getState()?.getValue()
                if (state == ConnectionState.Connected) {
                    return
                }
            }
        }
        // Cancelling also skips onFinish, so the state is not asked for and nothing is re-watched.
        this.cancel()
    }

    /**
     * Reached only if every tick passed. It asks for the blocker's state, then starts over.
     */
    override fun onFinish() {
        val connection = fragment.bleConnection
        if (connection != null) {
            connection.requestBlockerState()
        }
        // Keep polling the connection
        start()
    }
}
