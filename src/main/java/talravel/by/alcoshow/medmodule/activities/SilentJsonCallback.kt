/*
 * Takes a JSONArray and ignores it, which gives a callback with no effect.
 */
package talravel.by.alcoshow.medmodule.activities

import org.json.JSONArray

internal object SilentJsonCallback {
    fun accept(it: JSONArray) = Unit
}
