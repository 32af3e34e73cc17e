/*
 * Two lowercase hex characters for one byte, so 171 as a byte is ab.
 */
package app.bluetooth

private val HexByteSuffixFormatter = { b: Byte -> "%02x".format(b) }
