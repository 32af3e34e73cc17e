/*
 * Enables notifications on the data characteristic by setting the enable value on its descriptor
 * and writing that descriptor. It then sends a fixed start packet with computeChecksum's result
 * appended.
 */
package app.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.delay

internal suspend fun enableNotifications(gatt: BluetoothGatt, blocker: BlockerManager) {
    gatt.setCharacteristicNotification(blocker.dataCharacteristic, true)
    // notifyDescriptor must be non-null here, because the !! throws otherwise; setUpServices
    // checks this before launching.
    blocker.notifyDescriptor!!.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    // The 200 ms pauses keep the descriptor write and the packet write apart.
    delay(200L)
    gatt.writeDescriptor(blocker.notifyDescriptor!!)
    delay(200L)
    val preHeader = byteArrayOf(
        0x68.toByte(),
        0x99.toByte(),
        0x99.toByte(),
        0x99.toByte(),
        0x99.toByte(),
        0x99.toByte(),
        0x99.toByte(),
        0x68.toByte()
    )
    val payload = preHeader + byteArrayOf(0x01, 0x02, 0x00, 0x02, 0xFF.toByte())
    val packet = payload + blocker.computeChecksum(payload)
    blocker.writeBytesRaw(packet)
}
