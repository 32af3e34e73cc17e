package talravel.by.alcoshow.activities

import org.json.JSONArray

/** Callback that ignores the received array. */
internal object JsonArrayNoopLambda : (JSONArray) -> Unit {
    /**
     * Behaves the same as JsonArrayIgnoreLambda; the array is never read.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: JSONArray) {}
}
