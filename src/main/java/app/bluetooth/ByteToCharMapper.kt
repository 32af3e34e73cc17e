/*
 * Turns a byte into a one-character string; negative bytes sign-extend to high chars.
 */
package app.bluetooth

import kotlin.jvm.internal.Lambda

internal object ByteToCharMapper : Lambda<CharSequence>(1), (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = b.toInt().toChar().toString()
}
