package app.frame;

import app.connection.CommandSink;

/**
 * Every callback is a no-op by default, so subclasses override only the events they handle.
 */
public abstract class FrameCallback {

    public void onData(byte[] data) {
        // Override it
    }

    public void onText(String text) {
        // Override it
    }

    public void onCommand(CommandSink commandSink) {
        // Override it
    }

    public void onFrame(boolean isFin, int type, byte[] data, byte[] frame) {
        // Override it
    }

    public void onReset() {
        // Override it
    }

    public void onOpen() {
        // Override it
    }

    public void onClose() {
        // Override it
    }

    public void onStatus(int code) {
        // Override it
    }

}
