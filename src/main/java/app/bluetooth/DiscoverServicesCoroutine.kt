/*
 * Stores the GATT handle, service, both characteristics and the CCC descriptor on the client.
 * Then, on the main thread, it turns on notifications for `characteristic`, writes the descriptor,
 * and sends a fixed request with its checksum trailer, waiting 200 ms between GATT calls.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
internal fun AlcoTesterBleClient.setUpServices(gatt: BluetoothGatt) {
    commandGatt = gatt
    service = gatt.getService(AlcoTesterBleClient.SERVICE_UUID)
    characteristic = service?.getCharacteristic(AlcoTesterBleClient.WRITE_CHARACTERISTIC_UUID)
    writeCharacteristic = service?.getCharacteristic(AlcoTesterBleClient.CHARACTERISTIC_UUID)
    cccDescriptor = characteristic?.getDescriptor(AlcoTesterBleClient.CCC_DESCRIPTOR_UUID)

    // Any failed lookup earlier in the chain leaves cccDescriptor null. In that case, or without
    // permission, nothing is enabled or sent.
    if (hasBluetoothPermission() && cccDescriptor != null) {
        // Enable notifications, then send the initial request packet with its checksum
        CoroutineScope(Dispatchers.Main).launch {
            gatt.setCharacteristicNotification(characteristic, true)
            cccDescriptor!!.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            delay(200)

            gatt.writeDescriptor(cccDescriptor!!)
            delay(200)

            val data = byteArrayOf(
                0x68,
                -103, -103, -103, -103, -103,
                -103, 0x68, 0x01, 0x02, 0x00,
                0x02, -0x01
            )

            // The packet is the 13 data bytes followed by whatever checksumTrailer returns for
            // them.
            val messageWithChecksum = data + checksumTrailer(data)

            // The connect timer starts before the request is sent, and only for "TA-300".
            if (deviceName == "TA-300") {
                connectTimer.start()
            }
            sendRaw(messageWithChecksum)
        }
    }
}
