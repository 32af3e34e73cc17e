/*
 * Waits for BLE scan results and hands the first matching device, paired with its BluetoothDevice,
 * to a coroutine waiting on the CompletableDeferred. Each result is matched through MainActivity,
 * either against the name list or against the single address, depending on byList. The shared
 * boolean flag and the deferred's completion make every later result a no-op. If the activity's
 * current device is already connected, scanning stops and the deferred is left incomplete.
 */
package talravel.by.alcoshow.activities

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import android.widget.Toast
import app.bluetooth.Device
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import app.core.ConnectionState

internal class BleScanCallback(
    private val state: Ref.BooleanRef,
    private val session: CompletableDeferred<Pair<Device, BluetoothDevice>>,
    private val byList: Boolean,
    private val activity: MainActivity,
    private val devices: List<String>,
    private val address: String,
    private val scanner: BluetoothLeScanner,
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Results can keep arriving after a match until the scan actually stops, so this check
        // drops them.
        if (state.element || session.isCompleted) return
        val btDevice = result.device ?: return

        val bleDevice = if (byList) {
            activity.findDeviceInList(btDevice, devices)
        } else {
            activity.findDeviceByName(btDevice, address)
        }

        if (bleDevice == null) return

        val dev = activity.bleDevice
        val connected = dev?.state?.value == ConnectionState.Connected
        if (connected) {
            activity.stopBleScan(scanner, this)
            return
        }

        // The flag is set before stopping the scan, so any result delivered in the meantime
        // returns at the first check.
        state.element = true

        activity.stopBleScan(scanner, this)

        if (!session.isCompleted) {
            session.complete(bleDevice to btDevice)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Log.d("D1le", "Scan failed with error code: $errorCode")
        Toast.makeText(activity, "Scan failed with error code: $errorCode", Toast.LENGTH_SHORT).show()

        activity.stopBleScan(scanner, this)
        // Cancelling makes the awaiting side's await throw CancellationException rather than wait
        // forever.
        if (!session.isCompleted) {
            session.cancel()
        }
    }
}
