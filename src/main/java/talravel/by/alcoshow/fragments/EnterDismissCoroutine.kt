package talravel.by.alcoshow.fragments

import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.coroutines.delay

/**
 * Coroutine: apply the "enter" direction with both check boxes and dismiss the dialog after a short delay.
 */
internal class EnterDismissCoroutine(
    private val dialog: AlertDialog,
    private val enterCheckBox: MaterialCheckBox,
    private val exitCheckBox: MaterialCheckBox,
    private val fragment: TerminalSettingsFragment
) {
    suspend fun applyAndDismiss() {
        TerminalSettingsFragment.applyDirection(enterCheckBox, exitCheckBox, fragment, "enter")
        // The dialog stays open 100 ms after the direction is applied; if the coroutine is
        // cancelled during the delay, the dialog is not dismissed.
        delay(100L)
        dialog.dismiss()
    }
}
