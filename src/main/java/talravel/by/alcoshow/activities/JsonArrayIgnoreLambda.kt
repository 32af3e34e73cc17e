package talravel.by.alcoshow.activities

import org.json.JSONArray

/** Callback that ignores the received array. */
internal object JsonArrayIgnoreLambda : (JSONArray) -> Unit {
    /**
     * The array is discarded; one shared object is reused for every call.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: JSONArray) {}
}
