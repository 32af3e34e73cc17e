/*
 * Chooses the tester for MedMainActivity: an attached USB device, otherwise an attached
 * controller. The chosen device is set as deviceManager, published to bleViewModel and connected.
 */
package talravel.by.alcoshow.medmodule.activities

import app.bluetooth.DingoDeviceController
import app.bluetooth.DingoUsbDevice

internal fun connectDevice(activity: MedMainActivity) {
    // The USB device takes precedence, and the controller is tried only when USB is unsupported.
    // If neither is supported, deviceManager stays as it was.
    if (DingoUsbDevice.isAttached(activity)) {
        activity.deviceManager = DingoUsbDevice(activity)
        // postValue hands the device to observers later on the main thread, so connect() starts
        // before they run.
        activity.bleViewModel.device.postValue(activity.deviceManager)
        activity.deviceManager?.connect()
        return
    }
    if (DingoDeviceController.isAttached(activity)) {
        activity.deviceManager = DingoDeviceController(activity)
        activity.bleViewModel.device.postValue(activity.deviceManager)
        activity.deviceManager?.connect()
    }
}
