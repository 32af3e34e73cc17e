/*
 * Turns a card read by the NFC reader into a ten-digit card number and shows it through
 * MainActivity's stateLiveData and snackbar, then clears the state. Only types 1, 4 and 7 are
 * converted; any other type, or a conversion that throws, shows the unsupported-card message.
 */
package talravel.by.alcoshow.medmodule.activities

import android.util.Log
import kotlinx.coroutines.delay
import talravel.by.alcoshow.activities.MainActivity
import app.res.DrawableRes
import util.HexUtils

internal suspend fun cardReadCoroutine(
    activity: MedMainActivity,
    byteArray: ByteArray,
    cardType: Int
) {
    Log.e(
        activity.tag, "CardNumber: " + (runCatching {
            val device = activity.uartNfcDevice.getCard()
            device?.javaClass?.getMethod("uidToString")?.invoke(device) as? String
        }.getOrNull() ?: "Ошибочка")
    )
    Log.i(
        activity.tag, "CardNumber: " + HexUtils.byteHexToSting(
            byteArray
        ) + " type: " + cardType
    )
    try {
        if (cardType == 1 || cardType == 4 || cardType == 7) {
            var byteHexToString: String =
                HexUtils.byteHexToSting(byteArray)
            byteHexToString = if (cardType == 7) {
                // Type 7 keeps hex characters 2–9. For example, "0012345678AB" gives "12345678",
                // which is 305419896; read as a Long, "80BC614E" and above fit too.
                byteHexToString.substring(2, 10).toLong(16).toString()
            } else {
                // Types 1 and 4 parse the whole hex string, so a UID over 16 hex digits or above
                // Long.MAX_VALUE throws and ends in the catch.
                java.lang.Long.valueOf(byteHexToString.toLong(16)).toString()
            }
            // Pads to ten digits: 12345678 becomes "0012345678"; longer numbers stay whole and are
            // not cut.
            val format = String.format("%010d", java.lang.Long.valueOf(byteHexToString.toLong()))
            MainActivity.stateLiveData.postValue(format)
            MainActivity.snackBarManager.showMessage(
                "Номер карты: " + "$format",
                DrawableRes.iconCardNumber,
                true
            )
            delay(100)
        } else {
            MainActivity.snackBarManager.showMessage(
                "Эта карта не поддерживается",
                android.R.drawable.ic_dialog_alert
            )
            return
        }
        MainActivity.stateLiveData.postValue("")
    } catch (e: Exception) {
        Log.e(activity.tag, "Read Card Error (Main Activity): " + e.stackTrace)
        e.printStackTrace()
        MainActivity.snackBarManager.showMessage(
            "Эта карта не поддерживается",
            android.R.drawable.ic_dialog_alert
        )
    }
}
