/*
 * Formats a byte as two uppercase hex digits; -1 gives "FF".
 */
package app.bluetooth

import kotlin.jvm.internal.Lambda

internal object UpperHexFormatC : Lambda<CharSequence>(1), (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
