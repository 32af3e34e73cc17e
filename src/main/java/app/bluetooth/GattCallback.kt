package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.util.Log
import app.core.ConnectionState

/**
 * Колбек GATT: при любом изменении состояния запускает поиск сервисов, помечает устройство отключённым
 * и закрывает соединение; после обнаружения сервисов сохраняет gatt и записывает PIN.
 */
internal class GattCallback(
    private val blocker: BlockerManager
) : BluetoothGattCallback() {
    /**
     * Runs for every state change, whatever status or newState is.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        blocker.hasBluetoothPermission()
        // Discovery is requested, then the device is marked Disconnected and gatt is closed in the
        // same call.
        gatt?.discoverServices()
        Log.i(blocker.TAG, "Discovering started")
        blocker.state.value = ConnectionState.Disconnected
        gatt?.disconnect()
        gatt?.close()
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        Log.i(blocker.TAG, "onServicesDiscovered")
        // writeGatt is assigned before writePinValue runs; the PIN sent is always "1".
        blocker.writeGatt = gatt
        blocker.writePinToCharacteristic(pinCode = "1")
    }
}
