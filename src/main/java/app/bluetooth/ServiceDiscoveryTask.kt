package app.bluetooth

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun BlockerManager.runSuspend(gatt: BluetoothGatt) {
    writeGatt = gatt
    // Null when the device lacks SERVICE_UUID; every lookup below then stays null.
    service = gatt.getService(SERVICE_UUID)
    writePinValue(pin = "1")
    // Waits 200 ms after the PIN write before touching the characteristics.
    delay(200L)
    isPermissionGranted()
    dataCharacteristic = service?.getCharacteristic(DATA_UUID)
    writeCharacteristic = service?.getCharacteristic(CMD_UUID)
    notifyDescriptor = dataCharacteristic?.getDescriptor(CCCD_UUID)
    // Notifications start only if the data characteristic exposes the CCCD descriptor.
    if (notifyDescriptor != null) {
        // Включаем нотификации и отправляем стартовый пакет
        CoroutineScope(Dispatchers.Main).launch { runSuspend(gatt, this@runSuspend) }
    }
}
