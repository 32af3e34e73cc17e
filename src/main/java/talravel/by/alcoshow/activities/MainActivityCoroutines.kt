/*
 * Holds suspend helpers that MainActivity runs for keyboard hiding, crash reporting, clock sync
 * and card reading. readCard turns the key bytes into hex text and parses it as a base-16 number.
 * It shows the number zero-padded to ten digits in the snackbar and posts it to stateLiveData.
 * After 100 ms it clears that value again. A parse failure and an unknown type both end in the
 * same "not supported" message.
 */
package talravel.by.alcoshow.activities

import android.content.Context
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.res.DrawableRes
import app.crash.CrashLogCodeStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import org.acra.ACRA
import util.HexUtils
import java.time.LocalDateTime

/**
 * Returns the deferred's value. If the deferred was cancelled, as after a failed scan, await
 * throws.
 */
private suspend fun waitForState(session: CompletableDeferred<*>): Any? {
    return session.await()
}

/**
 * The view is cast to EditText only after the 100 ms delay, so any other view type throws
 * ClassCastException at that point.
 */
internal suspend fun hideKeyboard(view: View, activity: MainActivity) {
    delay(100)
    (view as EditText).clearFocus()
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(
            view.windowToken,
            0
        )
}

internal suspend fun reportCrash(activity: MainActivity) {
    // The log code is saved first; ACRA is then asked to report with a null exception after a 100
    // ms pause.
    CrashLogCodeStore.INSTANCE.saveLogCode(activity.applicationContext, 3)

    delay(100)
    ACRA.getErrorReporter().handleException(null)
}

internal suspend fun syncDeviceTime(activity: MainActivity) {
    // With no device attached the sync is skipped, yet the success message below is still shown.
    activity.bleDevice?.syncTime(LocalDateTime.now())

    MainActivity.Companion.snackBarManager.showMessage(
        "Время на алкотестере было синхронизировано",
        DrawableRes.CLOCK,
        true
    )
}

internal suspend fun readCard(
    activity: MainActivity,
    key: ByteArray,
    type: Int,
) {
    // Any failure here, such as a null card or no uidToString method, falls back to the
    // placeholder text. This number is only logged.
    val cardNumber = runCatching {
        val obj = activity.uartNfcDevice.getCard()
        // The card's class is not known at compile time, so its uid is read reflectively
        if (obj != null) obj.javaClass.getMethod("uidToString").invoke(obj) as String else null
    }.getOrNull() ?: "Ошибочка"

    Log.e(activity.TAG, "CardNumber: $cardNumber")
    Log.i(activity.TAG, "CardNumber: ${HexUtils.byteHexToSting(key)} type: $type")

    try {
        when (type) {
            1 -> {
                // For example, hex "00BC614E" parses to 12345678 and is shown as "0012345678".
                // Non-hex text, or a value too large for a Long, throws and is caught below.
                val card1 = String.format("%010d", HexUtils.byteHexToSting(key).toLong(16))
                MainActivity.Companion.stateLiveData.value = "$card1"
                MainActivity.Companion.snackBarManager.showMessage(
                    "Номер карты: $card1",
                    DrawableRes.CARD,
                    true
                )
                delay(100)
                // The number stays in stateLiveData for only 100 ms before being reset to empty.
                MainActivity.Companion.stateLiveData.value = ""
            }
            4 -> {
                val card1 = String.format("%010d", HexUtils.byteHexToSting(key).toLong(16))
                MainActivity.Companion.stateLiveData.value = "$card1"
                MainActivity.Companion.snackBarManager.showMessage(
                    "Номер карты: $card1",
                    DrawableRes.CARD,
                    true
                )
                delay(100)
                MainActivity.Companion.stateLiveData.value = ""
            }
            7 -> {
                val card2 = HexUtils.byteHexToSting(key)
                // Takes hex characters 2..9, e.g. "0A00BC614E" gives "00BC614E", shown as
                // "0012345678". Text shorter than 10 characters throws.
                val card1 = String.format(
                    "%010d",
                    card2.slice(2..9).toLong(16)
                )
                MainActivity.Companion.stateLiveData.value = "$card1"
                MainActivity.Companion.snackBarManager.showMessage(
                    "Номер карты: $card1",
                    DrawableRes.CARD,
                    true
                )
                delay(100)
                MainActivity.Companion.stateLiveData.value = ""
            }
            else -> {
                // Types other than 1, 4 and 7 show this message without touching stateLiveData.
                MainActivity.Companion.snackBarManager.showIconMessage(
                    "Эта карта не поддерживается",
                    android.R.drawable.ic_dialog_alert
                )
            }
        }
    } catch (e: Exception) {
        Log.e(activity.TAG, "Read Card Error (Main Activity): ${e.stackTrace}")
        e.printStackTrace()
        MainActivity.Companion.snackBarManager.showIconMessage(
            "Эта карта не поддерживается",
            android.R.drawable.ic_dialog_alert
        )
    }
}
