/*
 * Runs the paid-function check for one device, sending its serial-number value as text; a null
 * value becomes the string "null".
 */
package talravel.by.alcoshow.activities

import app.bluetooth.Device

/** Checks paid-function availability for the given device. */
internal class PaidFunCheckRoutine(
    private val activity: MainActivity,
    private val device: Device
) {
    suspend operator fun invoke() {
        activity.paidFunViewModel.checkPaidFunctions(activity, device.serialNumber.value.toString())
    }
}
