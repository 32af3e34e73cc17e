package talravel.by.alcoshow.fragments

import androidx.activity.OnBackPressedCallback

/**
 * A no-op handler: registering it swallows back presses without any action.
 */
object EmptyBackCallback : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        // Back presses are deliberately ignored.
    }
}
