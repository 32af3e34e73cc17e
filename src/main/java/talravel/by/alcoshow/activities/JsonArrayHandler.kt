/*
 * Resends the array given at construction, not the argument, and only when the flag is set, the
 * array is non-empty, no resend is running and a local IP exists.
 */
package talravel.by.alcoshow.activities

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import core.NetworkUtils

internal class JsonArrayHandler(
    private val state: Ref.BooleanRef,
    private val array: JSONArray,
    private val activity: MainActivity,
) : (JSONArray) -> Unit {
    override fun invoke(it: JSONArray) {
        if (state.element && array.length() > 0) {
            if (!activity.isResendInProgress()) {
                if (NetworkUtils.getLocalIp() != null) {
                    activity.resendTelegramResults(array)
                }
            }
        }
    }
}
