package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.util.Log
import app.core.ConnectionState

/**
 * Колбек GATT: при подключении запускает поиск сервисов, при отключении помечает устройство
 * отключённым и закрывает соединение; после обнаружения сервисов сохраняет gatt и записывает PIN.
 */
internal class GattCallback(
    private val blocker: BlockerManager
) : BluetoothGattCallback() {
    /**
     * A new link starts service discovery; a dropped one marks the device Disconnected and closes
     * gatt.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        blocker.hasBluetoothPermission()
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt?.discoverServices()
            Log.i(blocker.TAG, "Discovering started")
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            blocker.state.postValue(ConnectionState.Disconnected)
            gatt?.disconnect()
            gatt?.close()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        Log.i(blocker.TAG, "onServicesDiscovered")
        // writeGatt is assigned before writePinToCharacteristic runs; the PIN sent is always "1".
        blocker.writeGatt = gatt
        blocker.writePinToCharacteristic(pinCode = "1")
    }
}
