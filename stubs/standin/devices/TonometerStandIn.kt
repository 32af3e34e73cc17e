// Stand-in devices (not the vendor's code): the serial tonometer the app's SerialTonometer drives.
// Requests: 16 16 SOH '0' '0' STX c1 c2 ETX BCC (BCC = XOR from SOH through ETX). Each good request
// gets a 6-byte reply ending in ACK (06), a bad one in NAK (15). ST starts a measurement (status
// frame "BM"); SP stops it ("RE"). A finished measurement ([measure], fed by the test) gives the
// result record "RB": systolic, diastolic and pulse as text at fixed places. Status and result
// frames are 16 16 SOH '0' '0' STX <record> ETX BCC.
package standin.devices

class TonometerStandIn : LineDevice() {
    private var measuring = false

    override fun fromHost(bytes: ByteArray) {
        val soh = bytes.indexOf(SOH)
        val etx = bytes.lastIndexOf(ETX)
        if (soh < 0 || etx < soh || etx + 1 >= bytes.size) return
        if (bcc(bytes, soh, etx) != bytes[etx + 1]) {
            send(reply(NAK))
            return
        }
        send(reply(ACK))
        when (String(bytes, etx - 2, 2, Charsets.US_ASCII)) {
            "ST" -> {
                measuring = true
                send(frame(record(24).place(22, "BM")))
            }
            "SP" -> {
                measuring = false
                send(frame(record(24).place(22, "RE")))
            }
        }
    }

    /** The cuff measurement ends with these values; ignored unless a measurement runs. */
    fun measure(systolic: Int, diastolic: Int, pulse: Int) {
        if (!measuring) return
        measuring = false
        val record = record(46).place(18, "RB")
            .place(28, "%3d".format(systolic)).place(38, "%3d".format(diastolic)).place(43, "%3d".format(pulse))
        send(frame(record))
    }

    private fun record(size: Int) = CharArray(size) { ' ' }

    /** Puts text at a place of the record (0 = the byte after STX). */
    private fun CharArray.place(at: Int, text: String): CharArray {
        text.toCharArray().copyInto(this, at)
        return this
    }

    private fun reply(code: Byte) = byteArrayOf(SYN, SYN, SOH, '0'.code.toByte(), '0'.code.toByte(), code)

    private fun frame(record: CharArray): ByteArray {
        val body = byteArrayOf(SYN, SYN, SOH, '0'.code.toByte(), '0'.code.toByte(), STX) +
            String(record).toByteArray(Charsets.US_ASCII) + ETX
        return body + bcc(body, 2, body.size - 1)
    }

    private fun bcc(bytes: ByteArray, from: Int, to: Int): Byte {
        var x = 0
        for (i in from..to) x = x xor bytes[i].toInt()
        return x.toByte()
    }

    private companion object {
        const val SYN: Byte = 0x16
        const val SOH: Byte = 0x01
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val ACK: Byte = 0x06
        const val NAK: Byte = 0x15
    }
}
