package util

/** Hex text of raw bytes. */
object HexUtils {
    /** Two upper-case hex digits per byte, no separators ("0A1B..."). */
    @JvmStatic
    fun byteHexToSting(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
