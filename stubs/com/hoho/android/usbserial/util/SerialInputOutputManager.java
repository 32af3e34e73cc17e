// Stand-in for usb-serial-for-android's SerialInputOutputManager: a thread that reads the port and
// hands each chunk to the listener until the port fails.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "SerialInputOutputManager").start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                // Only reads: the library's manager also sends queued writes and can be stopped.
                int n = port.read(buffer, 0);
                if (n > 0) listener.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }
}
