package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.activity.OnBackPressedCallback

/**
 * The callback argument is ignored: nothing is enabled, removed or invoked.
 */
internal fun backPressCallback(callback: OnBackPressedCallback) {
    // Empty on purpose: back presses are consumed without any action.
}
