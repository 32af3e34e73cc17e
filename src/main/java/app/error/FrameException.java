/*
 * Checked, so every caller of FrameCodec.decode must catch or declare it; SessionBase logs the
 * error and drops the frame.
 */
package app.error;

/** A frame from the UART card reader that FrameCodec cannot decode. */
public class FrameException extends Exception {
    public FrameException(String message) {
        super(message);
    }
}
