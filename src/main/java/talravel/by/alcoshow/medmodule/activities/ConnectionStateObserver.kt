/*
 * Reacts to a device's connection state by updating the activity's screen and starting follow-up
 * work. On Connected it shows the alco-tester menu item for AlcoTesterBleClient devices, launches
 * PaidFunCoroutine on the main thread, and observes paidFunViewModel.stateLiveData so that each
 * emitted value re-applies the switch settings. On Disconnected it removes those observers,
 * fetches status with an empty token, hides the menu item and restarts auto sync. The shared state
 * it touches is the static MedMainActivity.binding and MainActivity.sharedPreferences2.
 */
package talravel.by.alcoshow.medmodule.activities

import android.view.View
import androidx.navigation.NavController
import app.bluetooth.AlcoTesterBleClient
import app.bluetooth.Device
import app.core.ConnectionState
import app.res.DrawableIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity

internal class ConnectionStateObserver(
    private val activity: MedMainActivity,
    private val device: Device,
    private val navController: NavController
) {
    fun onConnectionStateChanged(state: ConnectionState?) {
        when (state) {
            ConnectionState.Connecting -> activity.updateConnection(ConnectionState.Connecting)
            ConnectionState.Connected -> {
                activity.updateConnection(ConnectionState.Connected)
                if (device is AlcoTesterBleClient) {
                    MedMainActivity.binding.navigationView.menu.findItem(DrawableIds.alcoTesterMenuItem).isVisible = true
                }

                CoroutineScope(Dispatchers.Main).launch {
                    PaidFunCoroutine(activity, device).invokeOn()
                }

                // The observer is tied to the activity's lifecycle and stays registered until a
                // Disconnected state removes it.
                activity.paidFunViewModel.stateLiveData.observe(
                    activity,
                    FunctionObserverAdapter(
                        SwitchSettingsCallback(activity, device, navController)::applySwitchSettings
                    )
                )
            }

            ConnectionState.Pairing -> {
                MedMainActivity.binding.connectingIndicator.visibility = View.INVISIBLE
                MedMainActivity.binding.statusText.text = "Сопряжение..."
            }

            ConnectionState.Disconnected -> {
                activity.updateConnection(ConnectionState.Disconnected)
                // This removes every observer that has this activity as owner on stateLiveData,
                // not only the switch callback added on Connected.
                activity.paidFunViewModel.stateLiveData.removeObservers(activity)

                CoroutineScope(Dispatchers.Main).launch {
                    activity.paidFunViewModel.fetchStatus(activity = activity, token = "")
                }

                MedMainActivity.binding.navigationView.menu.findItem(DrawableIds.alcoTesterMenuItem).isVisible = false
                activity.startAutoSync()
            }

            // A null or None state leaves the screen unchanged.
            null, ConnectionState.None -> Unit
        }
    }

    private class SwitchSettingsCallback(
        private val activity: MedMainActivity,
        private val device: Device,
        private val navController: NavController
    ) {
        /**
         * The emitted value is ignored, so each emission only triggers a re-read. Each of the
         * first three features is on only when its stored switch is true and the view-model flag
         * is exactly true. For example, a stored switch of true with a changeModeEnabled value of
         * null gives false. The API setting depends on the stored switch alone.
         */
        fun applySwitchSettings(value: String) {
            val switchStates = MainActivity.sharedPreferences2
            activity.setChangeModeEnabled(
                switchStates.getBoolean("change_mode_switch", false) &&
                    activity.paidFunViewModel.changeModeEnabled.value == true
            )
            activity.setRecognitionEnabled(
                switchStates.getBoolean("recognition_switch", false) &&
                    activity.paidFunViewModel.recognitionEnabled.value == true
            )
            activity.setAutoStartEnabled(
                switchStates.getBoolean("auto_start_switch", false) &&
                    activity.paidFunViewModel.autoStartEnabled.value == true
            )
            activity.setApiEnabled(switchStates.getBoolean("api_switch", false))

            CoroutineScope(Dispatchers.Main).launch {
                DelayedCheckCoroutine(device, activity, navController).invokeOn()
            }

            activity.startAutoSync()
        }
    }
}
