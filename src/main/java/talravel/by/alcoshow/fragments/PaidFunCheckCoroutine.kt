package talravel.by.alcoshow.fragments

import android.content.Context
import android.view.View

/**
 * Coroutine: sends the paid-function request for the current BLE device address, then re-enables the view.
 */
internal class PaidFunCheckCoroutine(
    private val fragment: TerminalSettingsFragment,
    private val view: View
) {
    suspend fun invokeCoroutine() {
        val paidFunViewModel = TerminalSettingsFragment.getPaidFunViewModel(fragment)
        val context: Context = fragment.requireContext()
        val bleViewModel = TerminalSettingsFragment.getBleViewModel(fragment)
        val device = bleViewModel.getDevice().value
        val address = device?.getAddress()?.value
        // A missing device or address is passed on as "null"
        val addrStr = address?.toString().toString()
        paidFunViewModel.activatePaidFunction(context, addrStr, true)
        // The view is re-enabled only after activatePaidFunction returns; if that call throws, the
        // view stays disabled.
        view.isEnabled = true
    }
}
