// Stand-in devices (not the vendor's code): the base of a BLE peripheral. It offers its GATT
// services and stands between the app's GATT client and the app's callback: what the app writes
// reaches [onWrite], and [notify] delivers a notification as the Bluetooth stack would. Replies run
// on the device's own thread, as they come from the stack's binder thread on a phone.
package standin.devices

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import java.util.concurrent.Executors

abstract class BleStandIn {
    abstract val services: List<BluetoothGattService>

    private val worker = Executors.newSingleThreadExecutor()
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    /** Runs on the device's thread. */
    fun later(task: () -> Unit) {
        worker.execute(task)
    }

    /** The callback to give the app's GATT client: the app's own, with this device behind it. */
    fun link(gatt: BluetoothGatt, app: BluetoothGattCallback): BluetoothGattCallback {
        this.gatt = gatt
        this.app = app
        // Only these five callbacks reach the app. Others, such as onCharacteristicRead or
        // onDescriptorRead, fall to BluetoothGattCallback's empty bodies, so the app never hears
        // them, whereas on a phone the stack calls the app's own callback for each.
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                app.onDescriptorWrite(gatt, descriptor, status)
                val uuid = descriptor.characteristic.uuid
                val value = descriptor.value?.copyOf() ?: ByteArray(0)
                later { onDescriptorWritten(uuid, value) }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                val uuid = characteristic.uuid
                val value = characteristic.value?.copyOf() ?: ByteArray(0)
                later { onWrite(uuid, value) }
            }
        }
    }

    /** Bytes the app wrote to a characteristic. */
    protected abstract fun onWrite(uuid: UUID, bytes: ByteArray)

    /** The app wrote a characteristic's client configuration (e.g. switched notifications on). */
    protected open fun onDescriptorWritten(uuid: UUID, value: ByteArray) {}

    /**
     * Delivers the notification whether or not the app switched notifications on, unlike Android,
     * which calls onCharacteristicChanged only for characteristics the app enabled with
     * setCharacteristicNotification.
     */
    protected fun notify(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        val gatt = gatt ?: return
        characteristic.value = bytes
        app?.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun characteristic(uuid: UUID, properties: Int): BluetoothGattCharacteristic {
            val characteristic = BluetoothGattCharacteristic(uuid, properties, 0)
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            return characteristic
        }
    }
}
