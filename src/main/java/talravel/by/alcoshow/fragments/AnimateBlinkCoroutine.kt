/*
 * Pops a view in with a slight overshoot, settles it at full size, then after a delay shrinks and
 * hides it.
 */
package talravel.by.alcoshow.fragments

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun animateBlink(view: View, delayTime: Long) {
    view.scaleX = 0.0f
    view.scaleY = 0.0f
    view.visibility = View.VISIBLE
    view.animate().scaleX(1.1f).scaleY(1.1f).withEndAction { resetScale(view) }.start()

    // Suspends the coroutine while the view stays shown; delayTime is in milliseconds.
    delay(delayTime)

    view.animate().scaleX(0.001f).scaleY(0.001f).withEndAction { hideView(view) }.start()
}

private fun resetScale(view: View) {
    view.animate().scaleX(1.0f).scaleY(1.0f).start()
}

private fun hideView(view: View) {
    view.visibility = View.GONE
}
