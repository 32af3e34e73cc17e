// Stand-in for usb-serial-for-android's UsbSerialPort: a serial line over a USB device's bulk
// endpoints, read and written through UsbDeviceConnection.bulkTransfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

public class UsbSerialPort {
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbDevice device, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.device = device;
        this.usbInterface = usbInterface;
        this.readEndpoint = in;
        this.writeEndpoint = out;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    /**
     * Only checks that the port is open and ignores its arguments, while the library sends these
     * line settings to the device.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) throw new IOException("Port not open");
    }

    /** Reads what arrives within timeout ms (0 waits without limit); 0 when nothing came in time. */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        long start = System.currentTimeMillis();
        int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (n < 0) {
            if (timeout != 0 && System.currentTimeMillis() - start >= timeout) return 0;
            throw new IOException("Connection lost");
        }
        return n;
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (n < src.length) throw new IOException("Write failed: " + n + " of " + src.length);
    }
}
