/*
 * Suspend callback that enables the paid function for the current BLE device's address, then
 * re-enables the given view.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine callback for enable paid function
 */
internal class PaidFunEnabler(
    private val fragment: MedSettingsFragment,
    private val view: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val vm = fragment.paidFunViewModel
        val context = fragment.requireContext()
        val bleVm = fragment.bleViewModel
        // With no device or address, toString turns the null into the text null, which is still
        // passed on.
        val deviceAddress = bleVm.device.value?.address?.value.toString()
        vm.enablePaidFun(context, deviceAddress, true)
        view.isEnabled = true
    }
}
