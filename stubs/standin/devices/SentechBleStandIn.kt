// Stand-in devices (not the vendor's code): a BLE SENTECH breathalyser: one service with a
// characteristic that notifies the tester's lines and one the app writes its commands to. The
// tester says it is ready once the app switches notifications on.
package standin.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

class SentechBleStandIn : BleStandIn() {
    private val lines = characteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val commands = characteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    val tester = SentechTester { text -> later { notify(lines, text.toByteArray(Charsets.US_ASCII)) } }

    override val services = listOf(
        BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(lines)
            addCharacteristic(commands)
        }
    )

    override fun onWrite(uuid: UUID, bytes: ByteArray) {
        if (uuid == commands.uuid) tester.fromHost(String(bytes, Charsets.US_ASCII))
    }

    override fun onDescriptorWritten(uuid: UUID, value: ByteArray) {
        if (uuid == lines.uuid) tester.ready()
    }
}
