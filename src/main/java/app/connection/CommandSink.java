package app.connection;

/** Where FrameCallback.onCommand hands a command on to. */
public interface CommandSink {
}
