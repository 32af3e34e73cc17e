package app.core

/** Hex dump of bytes for the logs. */
object ByteFormat {
    /** Two hex digits per byte, separated by spaces when spaced is true. */
    @JvmStatic
    fun format(bytes: ByteArray, spaced: Boolean): String =
        bytes.joinToString(if (spaced) " " else "") { "%02X".format(it) }
}
