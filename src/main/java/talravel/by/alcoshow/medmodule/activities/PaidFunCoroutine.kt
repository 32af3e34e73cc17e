package talravel.by.alcoshow.medmodule.activities

import app.bluetooth.Device

private suspend fun paidFunCoroutine(activity: MedMainActivity, device: Device) {
    // The device address is converted to text and passed to start the session.
    activity.paidFunViewModel.startSession(
        activity,
        device.getAddress().e().toString()
    )
}
