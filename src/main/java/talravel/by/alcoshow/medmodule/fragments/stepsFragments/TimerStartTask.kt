/*
 * Starts the fragment's test timer at most once, stores the animator with the fragment and makes
 * sure a licence check is under way.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.animation.ObjectAnimator
import viewmodels.PaidFunViewModel

internal class TimerStartTask(
    private val fragment: MedTestFragment,
    private val animator: ObjectAnimator
) {
    operator fun invoke(){
        // The flag keeps a repeated call from starting the timer twice.
        if (!fragment.isTimerRunning) {
            fragment.timer.start()
            fragment.isTimerRunning = true
        }
        // The animator is stored on every call, even when the timer was already running.
        fragment.storeAnimator(animator)
        // isActive stays false until an OK answer arrives, so every call before then starts
        // another background check.
        if (!PaidFunViewModel.isActive()) {
            PaidFunViewModel.start(fragment.context)
        }
    }
}
