package talravel.by.alcoshow.activities

import android.util.Log
import app.res.DrawableRes
import app.bluetooth.BleListenerRegistry

internal class TemperatureReadListener(
    private val activity: MainActivity,
) : (ByteArray) -> Unit {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(value: ByteArray) {
        // Only a packet of at least 14 bytes carries a temperature; shorter ones are passed over.
        if (value.size > 13 && value[8] == 0x81.toByte()) {
            // A 0x81 packet marked "0890" in bytes 11..12 carries the temperature in byte 13
            if (value.sliceArray(11..12).toHexString(HexFormat.Default) == "0890") {
                // The byte is signed, so values above 127 show as negative.
                val firstTemp = value[13].toString()

                Log.i("D1le", "Temp1: ${value[13].toInt()}")
                // Reads the decimal text as hex, so a byte of 37 logs 55.
                Log.i("D1le", "Temp2: ${value[13].toString().toInt(16)}")

                MainActivity.Companion.snackBarManager.showMessage(
                    "Температура алкотестера: $firstTemp°C",
                    DrawableRes.THERMOMETER,
                    true
                )

                val listener = activity.onBleReadListener
                    ?: throw UninitializedPropertyAccessException("lateinit property onBleReadListener has not been initialized")
                // One reading ends the wait. If the listener is missing, the throw leaves the
                // waiting flag set.
                BleListenerRegistry.removeListener(listener)
                activity.waitingTemperature = false
            }
        }
    }
}
