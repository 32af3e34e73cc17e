/*
 * Suspending restart of the alcohol test: it stops the progress animation, starts the device test
 * again, retries while the device reports an error, and then pops back to a fixed destination.
 */
package talravel.by.alcoshow.fragments

import android.animation.ObjectAnimator
import android.util.Log
import app.bluetooth.Device
import app.core.CaptureState
import app.res.DrawableIds
import kotlinx.coroutines.delay

class RetryTestTask(
    private val animator: ObjectAnimator,
    private val fragment: AlcoFragment,
    private val device: Device,
) {
    suspend fun invoke() {
        animator.cancel()
        fragment.binding.progressIndicator.setProgress(0)
        delay(500)
        device.startTest(true)
        // Restart the test up to three times while the device reports an error.
        repeat(3) {
            // The task lasts at least 8 s (0.5 s plus three 2.5 s waits), and it navigates back
            // even if the error persists.
            delay(2500)
            if (device.testState.value == CaptureState.Error) {
                Log.w("B02", "Alco ERROR: retry startTest: $it")
                device.startTest(true)
            }
        }
        fragment.navController.popBackStack(DrawableIds.popBackDestination, false)
    }
}
