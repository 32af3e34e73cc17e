package core

/** Four bytes, least significant first, as an Int. */
fun bytesToInt(bytes: ByteArray): Int =
    (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or
        ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)

/** Whether any bit of flag is set in flags. */
fun hasFlag(flags: Int, flag: Int): Boolean = (flags and flag) != 0

/** Whether bit number bit (1 = lowest, 8 = highest) of the byte is set. */
fun isBitSet(value: Byte, bit: Int): Boolean = (value.toInt() shr (bit - 1)) and 1 == 1
