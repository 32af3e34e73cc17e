// Stand-in for the terminal maker's JNI UART library (com.dk.uart, not served by any registry):
// opens a serial device by path. A stand-in device put on that path (standin.devices.LineDevice)
// serves the streams in this JVM; otherwise the device file itself is opened.
package com.dk.uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import standin.devices.LineDevice;

public class SerialPort {
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        LineDevice line = LineDevice.Companion.at(device.getPath());
        if (line == null) {
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device);
            return;
        }
        inputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return line.read(b, off, len, 0);
            }
        };
        outputStream = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] bytes = new byte[len];
                System.arraycopy(b, off, bytes, 0, len);
                line.fromHost(bytes);
            }
        };
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws IOException {
        inputStream.close();
        outputStream.close();
    }
}
