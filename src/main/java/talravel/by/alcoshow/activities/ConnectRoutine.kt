/*
 * Picks one way to reach the tester, and the first check that matches wins: a wired device, then a
 * device the controller reports as attached, then a device search. Each device branch stores the
 * new device on the activity and publishes it through the view model. It then calls connect, waits
 * a fixed time and reads the connection state once. If neither kind of device is attached and a
 * scan is already running, nothing happens.
 */
package talravel.by.alcoshow.activities

import app.bluetooth.DingoDeviceController
import app.bluetooth.DingoUsbDevice
import kotlinx.coroutines.delay
import app.core.ConnectionState

/** Connects a wired tester when one is available, otherwise starts the device search, and reacts to a failed connection. */
internal class ConnectRoutine(private val activity: MainActivity) {
    suspend operator fun invoke() {
        when {
            // The wired check comes first, so a cable connection takes priority even when the
            // controller also reports a device.
            DingoUsbDevice.isAttached(activity) -> {
                activity.bleDevice = DingoUsbDevice(activity)
                activity.bleViewModel.device.postValue(activity.bleDevice)
                activity.bleDevice?.connect()
                // One fixed 3500 ms wait, with no polling, so a connection that completes later
                // still counts as failed here.
                delay(3_500L)
                val connectionState = activity.bleDevice?.getState()?.value
                // A null device or state also fails this test and shows the timed alert.
                if (connectionState != ConnectionState.Connected) {
                    MainActivity.snackBarManager.showTimedMessage(
                        "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0430\u043b\u043a\u043e\u0442\u0435\u0441\u0442\u0435\u0440\u0443. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0440\u043e\u0432\u043e\u0434",
                        android.R.drawable.ic_dialog_alert,
                        5000L,
                        false
                    )
                }
            }
            DingoDeviceController.isAttached(activity) -> {
                activity.bleDevice = DingoDeviceController(activity)
                activity.bleViewModel.device.postValue(activity.bleDevice)
                activity.bleDevice?.connect()
                delay(3_500L)
                val connectionState = activity.bleDevice?.getState()?.value
                if (connectionState != ConnectionState.Connected) {
                    // On failure it marks a retry and posts Connecting, so observers see a pending
                    // state rather than an error.
                    DingoDeviceController.setRetryConnection(true)
                    activity.bleDevice?.getState()?.postValue(ConnectionState.Connecting)
                }
            }
            // Sets the state to Connecting before searching, so the screen reflects the search.
            !activity.isScanning -> {
                activity.setConnectionState(ConnectionState.Connecting, false)
                activity.findBleDevice()
            }
        }
    }
}
