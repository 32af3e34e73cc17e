/*
 * Sends a blocking khttp GET and wraps the reply, so callers read its text, JSON or status code
 * without touching khttp types.
 */
package net

import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A GET over khttp with the caller's SSL context; a JSON array body goes with it when given. */
object HttpRequestHelper {
    class Response(private val response: khttp.responses.Response) {
        fun body(): String = response.text
        fun jsonObject(): JSONObject = response.jsonObject
        fun jsonArray(): JSONArray = response.jsonArray
        fun statusCode(): Int = response.statusCode
    }

    /**
     * When body is null khttp sends no JSON; the call blocks the calling thread until the reply
     * arrives or the timeout passes.
     */
    fun request(url: String, sslContext: SSLContext, timeout: Double, body: JSONArray? = null) =
        Response(khttp.get(url, json = body, timeout = timeout, sslContext = sslContext))
}
