/*
 * Keeps the licence state in the companion object, so every instance and the static Java entry
 * points share one active flag, one set of function LiveData and the time stamp Flag. post builds
 * the JSON body and calls the server over mutual TLS; ask turns the answer into those shared
 * values and publishes its status. The instance members are aliases over the shared holders, plus
 * suspend wrappers that run ask on Dispatchers.IO. A context must be saved, by initialize or by
 * any request, before load or checkStatus can reach the server.
 */
package viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONObject
import res.R
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDateTime
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The paid functions. Each one is on only while the licence server's last answer was "OK" and
 * named it; any other answer, an error or no answer turns all of them off. The server's host is
 * the setting "license_uri" (file "settings"), reached over HTTPS with the app's client certificate.
 *
 * POST https://<license_uri>/paid_functions/ with a JSON body {"action", "package", "time", and
 * per action "terminal", "serial", "token", "address", "enable"} answers
 * {"status": "OK", "functions": ["recognition", "card_auth", "auto_start", "telegram", "gallery",
 * "video", "timestamp"]}; POST .../paid_functions/status/ answers {"status": "Date" | "Actual" |
 * "CoolDown" | "OK" ...}.
 */
class PaidFunViewModel : ViewModel() {

    /**
     * A plain volatile switch that can be read synchronously from any thread without observing
     * LiveData.
     */
    class Flag {
        @Volatile
        var isEnabled = false
    }

    companion object {
        private const val TAG = "PaidFun"
        /**
         * Only these statuses are passed on as they are; any other becomes "ERROR".
         */
        private val STATUSES = setOf("Date", "Actual", "CoolDown", "OK")

        /**
         * Written by whichever thread initializes and read by requests running on IO threads.
         */
        @Volatile
        private var appContext: Context? = null

        /**
         * Written by ask on an IO thread and read from the camera and timer steps, hence volatile.
         */
        @Volatile
        private var active = false

        // One holder per function, shared by every screen's view model.
        private val recognition = MutableLiveData(false)
        private val cardAuth = MutableLiveData(false)
        private val autoStart = MutableLiveData(false)
        private val telegram = MutableLiveData(false)
        private val gallery = MutableLiveData(false)
        private val video = MutableLiveData(false)
        /**
         * It has no initial value, so status observers get nothing until the first answer.
         */
        private val status = MutableLiveData<String>()

        /** The photo time stamp. */
        @JvmField
        val timestampFlag = Flag()

        /** Whether the licence server's last answer was "OK". */
        @JvmStatic
        fun isActive() = active

        @JvmStatic
        fun isActivated() = active

        @JvmStatic
        fun isPaid() = active

        @JvmStatic
        fun initialize(context: Context) {
            // Only the application context is kept, so the static field keeps no screen alive.
            appContext = context.applicationContext
        }

        /** Asks the licence server again in the background. */
        @JvmStatic
        fun checkLicense(context: Context) {
            initialize(context)
            // The new scope is tied to no lifecycle, so the check finishes even when the caller's
            // screen is gone; each call starts its own request, and concurrent answers apply in
            // the order they finish.
            CoroutineScope(Dispatchers.IO).launch { ask(context, "license", emptyMap()) }
        }

        /**
         * A null context falls back to the saved one; with neither, no check is started.
         */
        @JvmStatic
        fun start(context: Context?) {
            (context ?: appContext)?.let { checkLicense(it) }
        }

        /** Sends one request and applies its answer to every function; returns the answer's status. */
        private fun ask(context: Context, action: String, fields: Map<String, Any?>): String {
            val answer = post(context, "paid_functions/", action, fields)
            // Only an answer whose status is "OK" grants anything; a refusal, another status or no
            // answer leaves granted null and every function off.
            val granted = answer?.takeIf { it.optString("status") == "OK" }
            val functions = granted?.optJSONArray("functions")
            // With no functions array the range is empty, so the !! never runs. The answer
            // {"status":"OK","functions":["video","timestamp"]} turns on active, video and the
            // time stamp and turns everything else off.
            val names = (0 until (functions?.length() ?: 0)).map { functions!!.optString(it) }.toSet()
            active = granted != null
            // postValue is used because this runs on an IO thread, so the LiveData flags change
            // later on the main thread while active and the time stamp flag change at once.
            recognition.postValue("recognition" in names)
            cardAuth.postValue("card_auth" in names)
            autoStart.postValue("auto_start" in names)
            telegram.postValue("telegram" in names)
            gallery.postValue("gallery" in names)
            video.postValue("video" in names)
            timestampFlag.isEnabled = "timestamp" in names
            // The status comes from the raw answer: null gives "Internet", and the empty object of
            // a refusal gives "ERROR".
            val result = statusOf(answer)
            status.postValue(result)
            return result
        }

        private fun statusOf(answer: JSONObject?): String = when {
            answer == null -> "Internet"
            // optString gives "" for a missing status, which is not in the set, so
            // {"status":"CoolDown"} gives "CoolDown" but {} gives "ERROR".
            answer.optString("status") in STATUSES -> answer.optString("status")
            else -> "ERROR"
        }

        /** The server's JSON answer; an empty object for a refusal or an unreadable answer, null without a connection. */
        private fun post(context: Context, path: String, action: String, fields: Map<String, Any?>): JSONObject? {
            // The host is read on every request, so a changed setting applies to the next one.
            val host = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("license_uri", "203.0.113.10")
            val body = JSONObject()
                .put("action", action)
                .put("package", context.packageName)
                .put("time", LocalDateTime.now().toString())
            // Fields are put after the base keys and would replace a base key of the same name;
            // org.json drops a key whose value is null, so a missing terminal number is simply
            // left out.
            fields.forEach { (key, value) -> body.put(key, value) }
            return try {
                val response = khttp.post(
                    "https://$host/$path",
                    json = body,
                    timeout = 10.0,
                    sslContext = createSslContext(context)
                )
                // Any status other than 200 gives an empty object, which ask treats as a refusal.
                if (response.statusCode == 200) JSONObject(response.text) else JSONObject()
            } catch (e: IOException) {
                Log.e(TAG, "Licence server unreachable: ${e.message}")
                null
            } catch (e: Exception) {
                Log.e(TAG, "Licence answer: ${e.message}")
                JSONObject()
            }
        }

        /** Client certificate and key, and the server certificate as the only trusted one. */
        private fun createSslContext(context: Context): SSLContext {
            val resources = context.resources
            val factory = CertificateFactory.getInstance("X.509")
            val clientCert = factory.generateCertificate(
                ByteArrayInputStream(resources.openRawResource(R.raw.client_cert).readBytes())
            ) as X509Certificate
            val serverCert = factory.generateCertificate(
                ByteArrayInputStream(resources.openRawResource(R.raw.server_cert).readBytes())
            ) as X509Certificate
            val keyPem = resources.openRawResource(R.raw.client_key).bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The key resource must be an RSA key in PKCS#8 PEM; the PEM body is handed to the key
            // spec as it is.
            val privateKey = PemReader(StringReader(keyPem)).use { reader ->
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(reader.readPemObject().content))
            }
            // The key store exists only in memory; this password just has to match between
            // setKeyEntry and the key manager's init.
            val password = "KEYSTORE_PASSWORD".toCharArray()
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("client_cert", clientCert)
                setCertificateEntry("server_cert", serverCert)
                setKeyEntry("client_key", privateKey, password, arrayOf(clientCert))
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            // Trust comes only from the certificates in this store, not from the system's
            // authorities.
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, SecureRandom()) }
        }
    }

    /**
     * The instance properties expose the shared companion holders as read-only; every alias
     * returns the same object, so any instance sees every answer.
     */
    val recognitionPaid: LiveData<Boolean> get() = recognition
    val recognitionAvailable get() = recognitionPaid
    val recognitionEnabled get() = recognitionPaid
    val recognitionLiveData get() = recognitionPaid
    fun recognitionAccess() = recognitionPaid
    val secondPaidFunction get() = recognitionPaid

    /** Card identification; the card mode ("change mode") and the mode without identification use it too. */
    val cardPaid: LiveData<Boolean> get() = cardAuth
    val cardAuthAvailable get() = cardPaid
    fun cardAuthAccess() = cardPaid
    val authLiveData get() = cardPaid
    val changeModeAvailable get() = cardPaid
    val changeModeEnabled get() = cardPaid
    val firstPaidFunction get() = cardPaid

    val autoStartPaid: LiveData<Boolean> get() = autoStart
    val autoStartAvailable get() = autoStartPaid
    val autoStartEnabled get() = autoStartPaid

    /** Sending the results to Telegram. */
    val enabledLiveData: LiveData<Boolean> get() = telegram
    val skudUri get() = enabledLiveData

    /** Saving to the gallery and several photos a test. */
    val featureLiveData: LiveData<Boolean> get() = gallery
    val captureAllowed get() = featureLiveData

    val sendVideoEnabled: LiveData<Boolean> get() = video

    /** The status of the licence server's last answer; changes on every answer. */
    val stateLiveData: LiveData<String> get() = status
    val paidFunctions get() = stateLiveData
    val paidState get() = stateLiveData
    val modeUpdates get() = stateLiveData
    val statusLiveData get() = stateLiveData
    fun resultLiveData() = stateLiveData

    fun attach(context: Context) = initialize(context)

    fun attachActivity(context: Context) = initialize(context)

    /** The functions of this terminal (its saved number). */
    fun load() {
        // Without an earlier initialize, load does nothing.
        val context = appContext ?: return
        val terminal = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("terminal_number", "")
        CoroutineScope(Dispatchers.IO).launch { ask(context, "load", mapOf("terminal" to terminal)) }
    }

    /**
     * The suspend requests return the status after the answer has been applied, unlike load, which
     * returns at once.
     */
    suspend fun loadPaidFunctions(context: Context, terminalNumber: String?) =
        request(context, "load", mapOf("terminal" to terminalNumber))

    /** The functions paid for the connected tester. */
    suspend fun checkPaidFunctions(context: Context, serial: String) =
        request(context, "check", mapOf("serial" to serial))

    suspend fun fetchStatus(activity: Context, token: String) =
        request(activity, "status", mapOf("token" to token))

    suspend fun startSession(context: Context, address: String) =
        request(context, "session", mapOf("address" to address))

    /** Asks the server to turn the functions on for the tester at this address. */
    suspend fun activatePaidFunction(context: Context, address: String, enable: Boolean) =
        request(context, "activate", mapOf("address" to address, "enable" to enable))

    suspend fun enablePaidFun(context: Context, address: String, enable: Boolean) =
        activatePaidFunction(context, address, enable)

    /**
     * Asks the server to renew the paid functions: "OK", "Date" (the device clock is wrong),
     * "Actual" (already current), "CoolDown" (asked too recently), "Internet" (no connection) or
     * "ERROR".
     */
    suspend fun checkStatus(): String? {
        // With no saved context, no request is made.
        val context = appContext ?: return "ERROR"
        // This answer does not go through ask, so active, the flags and the status holder stay as
        // they were; only the caller sees the status.
        return withContext(Dispatchers.IO) { statusOf(post(context, "paid_functions/status/", "renew", emptyMap())) }
    }

    suspend fun requestPaidFun() = checkStatus()

    /**
     * The context is saved first so that later load and checkStatus calls can reach the server.
     */
    private suspend fun request(context: Context, action: String, fields: Map<String, Any?>): String {
        initialize(context)
        return withContext(Dispatchers.IO) { ask(context, action, fields) }
    }
}
