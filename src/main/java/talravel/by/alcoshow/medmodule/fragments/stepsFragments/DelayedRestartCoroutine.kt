/*
 * Restarts the tester's test after an error. The fragment is the receiver, so its stopCapturing
 * and alcotester are reached directly, and the caller launches this in its lifecycle scope, where
 * cancelling the scope skips startTest.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.animation.ObjectAnimator
import kotlinx.coroutines.delay

internal class DelayedRestartCoroutine(
    private val fragment: MedTestFragment,
    private val animator: ObjectAnimator
) {
    suspend operator fun invoke(){
        with(fragment) {
            stopCapturing()
            animator.cancel()
            // Capture and animation stop first, then a one-second non-blocking pause comes before
            // startTest.
            delay(1000L)
            alcotester.startTest()
        }
    }
}
