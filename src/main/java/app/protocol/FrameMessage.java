/*
 * Public mutable fields that are set after construction; only outgoing is fixed. SessionBase reads
 * header, command and payload, and treats a null payload as a frame without card data.
 */
package app.protocol;

/** One frame of the UART card reader, as FrameCodec decodes it. */
public class FrameMessage {
    /** Whether the app built this frame to send it (false for a frame read from the reader). */
    public final boolean outgoing;
    public byte header;
    public int length;
    public byte checksum;
    public byte command;
    public byte[] payload;
    public int payloadLength;

    public FrameMessage(boolean outgoing) {
        this.outgoing = outgoing;
    }
}
