/*
 * Formats a byte as two lowercase hex digits; -1 gives "ff".
 */
package app.bluetooth

import kotlin.jvm.internal.Lambda

internal object LowerHexFormatC : Lambda<CharSequence>(1), (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
