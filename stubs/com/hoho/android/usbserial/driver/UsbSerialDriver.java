// Stand-in for usb-serial-for-android's UsbSerialDriver: a USB device and its serial ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        // Always one port here, while the library's multi-port drivers list several.
        this.ports = Collections.singletonList(port);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
