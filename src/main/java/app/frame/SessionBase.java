/*
 * Port.open is the entry point: it opens the line and calls start, which wraps the line's input in
 * a Controller and runs it on its own thread. That thread appends each read to a pending buffer,
 * and takeFrames cuts whole frames off the front. onMessage keeps the last card in a volatile
 * field and forwards it to the callback. close stops the thread, closes the line and reports
 * onClose. onOpen fires inside open, so a callback set after open misses it, and frames then go to
 * the callback on the controller thread.
 */
package app.frame;

import android.util.Log;
import app.error.FrameException;
import app.protocol.FrameMessage;
import com.dk.uart.SerialPort;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The UART card reader's session: {@link #serialPort} opens the reader's line and starts a
 * controller thread that cuts the bytes into frames (0xAA: header, length, command, data; 0xBB:
 * header, two length bytes, command, data, XOR checksum), decodes them with {@link FrameCodec} and
 * hands each card to the callback. The reader sends a card as a 0xBB frame whose command byte is
 * the card type and whose data is the card's UID: onFrame(true, type, uid, frame).
 */
public class SessionBase {
    private static final String TAG = "UartNfc";

    protected Controller controller;
    public final Port serialPort = new Port();
    /**
     * Empty by default, so frames that arrive before setCallback still update card and need no
     * null check.
     */
    private FrameCallback callback = new FrameCallback() {};
    /**
     * Written on the controller thread and read by getCard on other threads; volatile makes the
     * newest Card visible to them.
     */
    private volatile Card card;

    public void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    /** Starts reading frames from the open line. */
    public void start() {
        // Without an open line, start does nothing and onOpen is not called.
        if (serialPort.uart == null) return;
        controller = new Controller(serialPort.uart.getInputStream());
        controller.thread.start();
        callback.onOpen();
    }

    public void close() {
        // controller is still null if start never ran, for example when no reader was found on the
        // path.
        if (controller != null) controller.stop();
        serialPort.close();
        callback.onClose();
    }

    /** The last card read, or null. */
    public Card getCard() {
        return card;
    }

    /** The reader's serial line. */
    public class Port {
        private SerialPort uart;

        /** Opens the line and starts the session; a terminal without the reader just logs it. */
        public void open(String path, String baudRate) {
            try {
                // A baud rate that is not a number throws NumberFormatException, which this catch
                // does not handle.
                uart = new SerialPort(new File(path), Integer.parseInt(baudRate), 0);
            } catch (IOException | SecurityException e) {
                // The session then stays unstarted: there is no thread, no onOpen, and getCard
                // returns null.
                Log.w(TAG, "No card reader on " + path + ": " + e.getMessage());
                return;
            }
            start();
        }

        void close() {
            try {
                if (uart != null) uart.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            // Cleared even when close fails, so a later start returns at once.
            uart = null;
        }
    }

    /** A card: its type and UID. */
    public static class Card {
        public final int type;
        public final byte[] uid;

        Card(int type, byte[] uid) {
            this.type = type;
            this.uid = uid;
        }

        /**
         * A uid of {0x04, 0xA1} gives "04A1".
         */
        public String uidToString() {
            StringBuilder text = new StringBuilder();
            for (byte b : uid) text.append(String.format("%02X", b));
            return text.toString();
        }
    }

    /** Reads the line on its own thread until stopped or the line fails. */
    protected class Controller implements Runnable {
        private final InputStream input;
        private final Thread thread = new Thread(this, "UartNfcController");
        /**
         * Volatile, so a stop called from another thread ends the loop at the next check.
         */
        private volatile boolean running = true;

        Controller(InputStream input) {
            this.input = input;
        }

        public void stop() {
            running = false;
            thread.interrupt();
        }

        @Override
        public void run() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            try {
                while (running) {
                    int n = input.read(buffer);
                    // A negative count means the stream has ended, and the thread finishes.
                    if (n < 0) break;
                    pending.write(buffer, 0, n);
                    // Leftover bytes, such as half a frame, are put back to be joined with the
                    // next read.
                    byte[] rest = takeFrames(pending.toByteArray());
                    pending.reset();
                    pending.write(rest, 0, rest.length);
                }
            } catch (Exception e) {
                // After stop, a failed read is expected and is not logged.
                if (running) Log.e(TAG, "read", e);
            }
        }

        /** Handles every whole frame at the start of bytes and returns what is left. */
        private byte[] takeFrames(byte[] bytes) {
            int start = 0;
            // Three bytes are enough to know the size of either kind of frame.
            while (bytes.length - start >= 3) {
                byte header = bytes[start];
                if (header != (byte) 0xAA && header != (byte) 0xBB) {
                    // Bytes before a header are skipped one at a time.
                    start++;
                    continue;
                }
                // For example, 0xAA with length byte 5 spans 7 bytes, and 0xBB with length bytes
                // 0x00 0x06 spans 10.
                int size = header == (byte) 0xAA
                        ? (bytes[start + 1] & 0xff) + 2
                        : ((bytes[start + 1] & 0xff) << 8 | (bytes[start + 2] & 0xff)) + 4;
                // A frame split across reads waits for the rest.
                if (bytes.length - start < size) break;
                byte[] frame = Arrays.copyOfRange(bytes, start, start + size);
                start += size;
                try {
                    // start has already moved past the frame, so a frame that fails to decode is
                    // still consumed and not read again.
                    onMessage(FrameCodec.decode(frame), frame);
                } catch (FrameException e) {
                    Log.w(TAG, "Frame dropped: " + e.getMessage());
                }
            }
            return Arrays.copyOfRange(bytes, start, bytes.length);
        }
    }

    private void onMessage(FrameMessage message, byte[] frame) {
        // Only 0xBB frames with data carry a card; 0xAA frames are ignored here.
        if (message.header != (byte) 0xBB || message.payload == null) return;
        // Masked to 0 to 255, so a command byte 0x81 gives type 129 and not -127.
        int type = message.command & 0xff;
        card = new Card(type, message.payload);
        callback.onFrame(true, type, message.payload, frame);
    }
}
