/*
 * Waits 100 ms, then clears focus from the view, which must be an EditText or the cast throws, and
 * hides the soft keyboard for its window.
 */
package talravel.by.alcoshow.medmodule.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlinx.coroutines.delay

internal suspend fun hideKeyboardCoroutine(view: View, activity: MedMainActivity) {
    delay(100)
    (view as EditText).clearFocus()
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
}
