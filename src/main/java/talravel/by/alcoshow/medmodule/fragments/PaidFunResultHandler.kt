/*
 * Suspend callback that requests the paid function and maps the returned status string either to
 * the fragment's success handler or to an alert snackbar with a matching message, then re-enables
 * the given view.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.view.View
import kotlinx.coroutines.CoroutineScope
import talravel.by.alcoshow.activities.MainActivity
import app.res.StyleIds

/**
 * Observer for paid function result and show message to user
 */
internal class PaidFunResultHandler(
    private val fragment: MedSettingsFragment,
    private val view: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val vm = fragment.paidFunViewModel
        // Only these six strings are handled; any other status, including differently cased ones,
        // shows no message.
        when (vm.requestPaidFun()) {
            "CoolDown" -> MainActivity.snackbarHelper.showMessage(
                StyleIds.coolDownMessage,
                android.R.drawable.ic_dialog_alert
            )

            "OK" -> fragment.astraliaPaidFunResult()
            "ERROR" -> MainActivity.snackbarHelper.showMessage(
                StyleIds.errorMessage,
                android.R.drawable.ic_dialog_alert
            )

            "Actual" -> MainActivity.snackbarHelper.showMessage(
                StyleIds.actualMessage,
                android.R.drawable.ic_dialog_alert
            )

            "Date" -> MainActivity.snackbarHelper.showMessage(
                StyleIds.dateMessage,
                android.R.drawable.ic_dialog_alert
            )

            "Internet" -> MainActivity.snackbarHelper.showMessage(
                StyleIds.internetMessage, android.R.drawable.ic_dialog_alert
            )
        }
        // Reached after every branch, including unmatched statuses, so the view is usable again
        // whatever the outcome.
        view.isEnabled = true
    }
}
