/*
 * Passes each byte array it receives to the fragment's processFrame, together with the device
 * given at construction.
 */
package talravel.by.alcoshow.fragments

import app.bluetooth.Device

class ByteArrayConsumer(
    private val fragment: AlcoFragment,
    private val manager: Device,
) : (ByteArray) -> Unit {
    override fun invoke(value: ByteArray) {
        fragment.processFrame(value, manager)
    }
}
