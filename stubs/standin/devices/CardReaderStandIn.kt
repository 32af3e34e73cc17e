// Stand-in devices (not the vendor's code): the terminal's UART card reader, by the frames the
// app's card reader session (app.frame) reads: a card held to it goes out as a 0xBB frame (header,
// two length bytes, command = card type, the card's UID, XOR of all bytes before it).
package standin.devices

class CardReaderStandIn : LineDevice() {
    override fun fromHost(bytes: ByteArray) {}

    /** A card of this type with this UID is held to the reader; [damaged]: a bit flips on the line. */
    fun present(type: Int, uid: ByteArray, damaged: Boolean = false) {
        val frame = frame(type, uid)
        if (damaged) frame[frame.size - 1] = (frame.last().toInt() xor 0x01).toByte()
        send(frame)
    }

    private companion object {
        fun frame(type: Int, uid: ByteArray): ByteArray {
            val length = uid.size + 1
            val body = byteArrayOf(0xBB.toByte(), (length shr 8).toByte(), length.toByte(), type.toByte()) + uid
            var xor = 0
            for (b in body) xor = xor xor b.toInt()
            return body + xor.toByte()
        }
    }
}
