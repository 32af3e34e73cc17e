/*
 * Posts a report through the Telegram Bot API with khttp, one blocking request of up to 30 seconds
 * per chat, and keeps failed photo reports for a later resend. A failed text-only report counts as
 * a failure but is not stored.
 */
package telegram

import android.content.Context
import android.util.Base64
import android.util.Log
import khttp.structures.files.FileLike
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a check's report to Telegram: the text as the caption of the photos (a media group), or as
 * a message when there are none, to each chat. The bot's url (with its token, ending in "/") is the
 * setting telegram_url. A report that a chat did not get is stored in telegram_results, in the form
 * the resend loop sends again.
 */
object TelegramSender {
    private const val TAG = "TelegramSender"

    /** Blocking; true when every chat got the report. */
    fun sendReport(context: Context, chatIds: List<String>, photos: List<ByteArray>, message: String): Boolean {
        val botUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("telegram_url", "").toString()
        // Without a url nothing is sent or stored, and the caller gets false.
        if (botUrl.isBlank()) return false
        var sent = true
        for (chatId in chatIds) {
            val url = botUrl + if (photos.isEmpty()) "sendMessage" else "sendMediaGroup"
            val ok = try {
                val response = if (photos.isEmpty()) {
                    khttp.post(url, data = mapOf("chat_id" to chatId, "text" to message), timeout = 30.0)
                } else {
                    val media = JSONArray()
                    photos.indices.forEach { index ->
                        val item = JSONObject().put("type", "photo").put("media", "attach://photo$index")
                        if (index == 0) item.put("caption", message)
                        media.put(item)
                    }
                    khttp.post(
                        url,
                        data = mapOf("chat_id" to chatId, "media" to media.toString()),
                        files = photos.mapIndexed { index, photo -> FileLike("photo$index", "photo$index.jpg", photo) },
                        timeout = 30.0
                    )
                }
                // Any other status, such as 429 for a rate limit, counts as a failure.
                response.statusCode == 200
            } catch (e: Exception) {
                Log.e(TAG, "Report to $chatId: ${e.message}")
                false
            }
            if (!ok) {
                sent = false
                // The stored url is the full sendMediaGroup endpoint, so a resend only has to
                // replay it with the same chat and caption.
                if (photos.isNotEmpty()) store(context, url, chatId, message, photos)
            }
        }
        return sent
    }

    private fun store(context: Context, url: String, chatId: String, caption: String, photos: List<ByteArray>) {
        val prefs = context.getSharedPreferences("telegram_results", Context.MODE_PRIVATE)
        // The read, the append and the write happen under one lock, so two failed reports stored
        // at the same time cannot overwrite each other's entry.
        synchronized(this) {
            val results = JSONArray(prefs.getString("results", "[]"))
            val encoded = JSONArray()
            photos.forEach { encoded.put(Base64.encodeToString(it, Base64.NO_WRAP)) }
            results.put(JSONObject().put("url", url).put("caption", caption).put("chat_id", chatId).put("photos", encoded))
            prefs.edit().putString("results", results.toString()).apply()
        }
    }
}
