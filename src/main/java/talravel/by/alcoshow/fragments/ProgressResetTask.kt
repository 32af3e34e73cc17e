/*
 * Stops the progress animation, sets the indicator back to zero and asks the user to press the
 * breathalyzer button to resume.
 */
package talravel.by.alcoshow.fragments

import android.animation.ObjectAnimator

class ProgressResetTask(
    private val animator: ObjectAnimator,
    private val fragment: AlcoFragment,
) {
    fun run() {
        animator.cancel()
        fragment.binding.progressIndicator.setProgress(0)
        fragment.binding.counterText.setText("Нажмите кнопку на алкотестере для возобновления теста")
    }
}
