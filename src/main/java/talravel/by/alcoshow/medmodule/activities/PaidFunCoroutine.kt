/*
 * Starts a paid-function session in the activity's view model, keyed by the device's address as a
 * string.
 */
package talravel.by.alcoshow.medmodule.activities

import app.bluetooth.Device

internal class PaidFunCoroutine(private val activity: MedMainActivity, private val device: Device) {
    suspend fun invokeOn() {
        activity.paidFunViewModel.startSession(
            activity,
            device.getAddress().value.toString()
        )
    }
}
