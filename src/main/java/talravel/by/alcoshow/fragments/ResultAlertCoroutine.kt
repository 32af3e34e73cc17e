/*
 * Turns the paid-function check status into feedback for the user. Each failure status shows its
 * own alert message through the main activity, and "OK" opens the reset dialog. Button4 is
 * re-enabled afterwards.
 */
package talravel.by.alcoshow.fragments

import talravel.by.alcoshow.activities.MainActivity
import app.res.StyleIds
import ui.showResourceMessage

/**
 * Coroutine: read paid-check result, show messages and update button state.
 */
internal class ResultAlertCoroutine(
    private val fragment: TerminalSettingsFragment
) {
    suspend fun invokeCoroutine() {
        val vm = TerminalSettingsFragment.getPaidFunViewModel(fragment)
        // A status other than the six listed strings matches no branch, so it shows no message or
        // dialog, but the button is still re-enabled below.
        when (vm.checkStatus()) {
            "Date" -> MainActivity.getInstance().showResourceMessage(StyleIds.dateMessage, android.R.drawable.ic_dialog_alert)
            "Internet" -> MainActivity.getInstance().showResourceMessage(StyleIds.internetMessage, android.R.drawable.ic_dialog_alert)
            "Actual" -> MainActivity.getInstance().showResourceMessage(StyleIds.actualMessage, android.R.drawable.ic_dialog_alert)
            "CoolDown" -> MainActivity.getInstance().showResourceMessage(StyleIds.coolDownMessage, android.R.drawable.ic_dialog_alert)
            "ERROR" -> MainActivity.getInstance().showResourceMessage(StyleIds.errorMessage, android.R.drawable.ic_dialog_alert)
            "OK" -> TerminalSettingsFragment.showResetDialog(fragment)
        }
        val binding = TerminalSettingsFragment.getBinding(fragment)
        // This runs only after the message or dialog call above has returned.
        binding.button4.isEnabled = true
    }
}
