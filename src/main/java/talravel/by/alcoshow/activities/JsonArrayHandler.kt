package talravel.by.alcoshow.activities

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import app.core.SessionHolder

private class JsonArrayHandler(
    private val state: Ref.BooleanRef,
    private val array: JSONArray,
    private val activity: MainActivity,
) : (JSONArray) -> Unit {
    /**
     * The callback argument is ignored. The captured array is resent only when the flag is set, no
     * resend is running and a session exists.
     */
    override fun invoke(it: JSONArray) {
        if (state.element && array.length() > 0) {
            if (!activity.isResendRunning()) {
                val s = SessionHolder.current()
                if (s != null) {
                    activity.resendResults(array)
                }
            }
        }
    }
}
