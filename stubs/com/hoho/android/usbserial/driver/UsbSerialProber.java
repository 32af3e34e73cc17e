// Stand-in for usb-serial-for-android's UsbSerialProber (no registry serves the library): finds
// the attached USB devices that have a bulk IN and a bulk OUT endpoint and gives each one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Any device with bulk IN and OUT endpoints is taken whatever its ids, while the library's
     * default prober takes only devices its table knows.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint e = iface.getEndpoint(j);
                    if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
                }
                if (in != null && out != null) {
                    drivers.add(new UsbSerialDriver(device, new UsbSerialPort(device, iface, in, out)));
                    break;
                }
            }
        }
        return drivers;
    }
}
