/*
 * Stores the gatt, fetches the service, and writes the PIN. It then reads the data and command
 * characteristics and the descriptor from the service, and starts enabling notifications on the
 * main thread only if the descriptor exists.
 */
package app.bluetooth

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun BlockerManager.setUpServices(gatt: BluetoothGatt) {
    writeGatt = gatt
    service = gatt.getService(serviceUuid)
    writePinToCharacteristic(pinCode = "1")
    delay(200L)
    hasBluetoothPermission()
    dataCharacteristic = service?.getCharacteristic(dataUuid)
    writeCharacteristic = service?.getCharacteristic(commandUuid)
    notifyDescriptor = dataCharacteristic?.getDescriptor(cccdUuid)
    // If the service or descriptor is missing, notifications are never enabled.
    if (notifyDescriptor != null) {
        // Включаем нотификации и отправляем стартовый пакет
        CoroutineScope(Dispatchers.Main).launch { enableNotifications(gatt, this@setUpServices) }
    }
}
