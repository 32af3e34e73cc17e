/*
 * Wires test devices into Robolectric's Bluetooth and USB shadows, so app code finds them through
 * the normal platform APIs. bleDevice registers a bonded device whose GATT connection interceptor
 * hands each new BluetoothGatt to the BleStandIn. usbDevice adds a device to the shadow UsbManager
 * and attaches its LineDevice under the device name. ShadowUsbLine, once listed in a test's
 * @Config shadows, looks that LineDevice up again by the same name on every bulk transfer. waitFor
 * and pass drive the main looper, so posted callbacks run while a test waits.
 */
package app.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import standin.devices.BleStandIn
import standin.devices.LineDevice

/** Puts the stand-in devices where the app looks for them: Robolectric's Bluetooth and USB. */
object DeviceRig {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper (and its clock) until the condition holds. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        // The deadline uses wall-clock time, while idleFor moves Robolectric's own looper clock,
        // so a test blocks for at most timeoutMs of real time however far the looper clock moves.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // This is checked before each step, so a condition that already holds returns at once
            // without running the looper. A timeout throws IllegalStateException with the message.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Each step moves the looper clock 10 ms and runs whatever is due. Each step also
            // sleeps at least 2 ms, so 5000 ms allows at most about 2500 steps, which is up to
            // about 25 s of looper time for delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short real sleep lets work on other threads progress between looper steps.
            Thread.sleep(2)
        }
    }

    /** Lets this much time pass on the main looper's clock. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A bonded BLE device whose GATT connections reach the stand-in. */
    fun bleDevice(address: String, name: String, standIn: BleStandIn): BluetoothDevice {
        // The permission is granted before any device exists, so the app's checks for connecting
        // pass.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance(address)
        val shadow = shadowOf(device)
        shadow.setName(name)
        shadow.setBondState(BluetoothDevice.BOND_BONDED)
        // This runs when the app connects GATT to this device. The app's callback is replaced by
        // what standIn.link builds from the gatt and that callback.
        shadow.setGattConnectionInterceptor { gatt ->
            val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
            shadowGatt.setGattCallback(standIn.link(gatt, shadowGatt.gattCallback))
            // Every service is made discoverable and each of its characteristics is allowed to
            // notify, so discovery and notification setup find them.
            for (service in standIn.services) {
                shadowGatt.addDiscoverableService(service)
                service.characteristics.forEach(shadowGatt::allowCharacteristicNotification)
            }
            // The connection is reported through standIn.later instead of from inside the
            // interceptor, which leaves its timing to the BleStandIn.
            standIn.later { shadowGatt.notifyConnection(address) }
        }
        return device
    }

    /** Attaches a USB device with one bulk IN and one bulk OUT endpoint, served by the stand-in. */
    fun usbDevice(name: String, vendorId: Int, serial: String, line: LineDevice): UsbDevice {
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        // Bit 7 of a USB endpoint address marks IN, so 0x81 is the bulk IN endpoint and 0x02 the
        // bulk OUT one, both with 64-byte packets.
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val configuration = UsbConfiguration(1, null, 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        // UsbDevice reads its serial number through this reader, so the app sees the given serial.
        val reader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = serial
        }
        // name becomes the device name, which is the key ShadowUsbLine uses later to find the
        // LineDevice.
        val device = UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, null, null, "1.0", arrayOf(configuration),
            serial, false, false, false, false, false).build(reader)
        // true registers the device with permission already granted, so the app can open it
        // without a request.
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        // The key must equal the device name that ShadowUsbLine reads from each connection's
        // mDevice.
        LineDevice.attach(name, line)
        return device
    }
}

/** Bulk transfers reach the stand-in on the device's line: IN endpoints read it, OUT write it. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbLine : ShadowUsbDeviceConnection() {
    /**
     * This is the UsbDeviceConnection this shadow belongs to. Its private mDevice field gives the
     * device name.
     */
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    /**
     * This holds the first LineDevice seen by this connection. Transfers are served only while
     * that same instance is still attached.
     */
    private var opened: LineDevice? = null

    /** The line this connection was opened on, while it is attached (a later test may reuse the device name). */
    private fun line(): LineDevice? {
        // The lookup is repeated on every transfer, so a detach takes effect on connections that
        // are already open.
        val current = LineDevice.at(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName)
        // The first call pins the instance. If nothing is attached then, opened stays null and the
        // next call pins whatever is attached by that time.
        if (opened == null) opened = current
        // The comparison is by identity: if a later test attaches a new LineDevice under the same
        // name, this older connection gets null and stays cut off.
        return current?.takeIf { it === opened }
    }

    /**
     * Forwards to the offset form with offset 0.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // A device detached (by an earlier test) answers like an unplugged one: nothing, after the timeout.
        val line = line() ?: return -1.also { Thread.sleep(timeout.toLong()) }
        // An IN transfer fills buffer from offset and returns whatever LineDevice.read returns
        // within timeout ms.
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return line.read(buffer, offset, length, timeout.toLong())
        // An OUT transfer sends exactly buffer[offset, offset + length) and always reports length
        // as written. For example, offset 2 and length 3 send bytes 2, 3 and 4.
        line.fromHost(buffer.copyOfRange(offset, offset + length))
        return length
    }
}
