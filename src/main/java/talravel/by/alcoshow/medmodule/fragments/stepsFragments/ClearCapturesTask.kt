/*
 * Run as a callable task when the tester reports an error: it cancels and unregisters one progress
 * animator, then empties the fragment's list of captured photos.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.animation.ObjectAnimator

internal class ClearCapturesTask(
    private val fragment: MedTestFragment,
    private val animator: ObjectAnimator
) {
    operator fun invoke(){
        with(fragment) {
            removeAnimator(animator)
            // After this, SaveResultCoroutine shows no photo date until a new frame is added.
            capturedFrames.clear()
        }
    }
}
