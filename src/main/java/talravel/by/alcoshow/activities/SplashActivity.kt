/*
 * Acts as the app's first screen: it shows the logo, shows a one-time warning when the stored
 * settings ask for it, and then prepares face recognition before moving to the next screen.
 * Outside terminal mode it unpacks the SDK data into dataDir/fsdk, creates the face SDK blocks,
 * rebuilds the template index from saved face files, and opens the main screen. In terminal mode
 * it first waits for a device serial number. It then checks the terminal against a saved number or
 * the license server, and either opens SNActivity or runs the same SDK steps. The SDK handles and
 * the device manager live in the companion object, so other screens can reach them after this
 * activity finishes. Navigation is deferred while the PIN dialog is open and resumes when the
 * dialog is dismissed.
 */
package talravel.by.alcoshow.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.processphoenix.ProcessPhoenix
import com.vdt.face_recognition.sdk.DynamicTemplateIndex
import com.vdt.face_recognition.sdk.FacerecService
import com.vdt.face_recognition.sdk.ProcessingBlock
import com.vdt.face_recognition.sdk.SDKException

import app.core.AppSettings
import app.core.FaceContextDisposer

import app.ui.binding.EditCardBinding
import app.ui.binding.PhotoBinding

import device.DeviceManager
import device.control.DeviceController

import khttp.post

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.ArrayDeque
import java.util.Locale

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import talravel.by.alcoshow.BuildConfig
import talravel.by.alcoshow.medmodule.activities.MedMainActivity

import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONObject

import res.AnimIds
import res.RawIds
import app.res.ThemeIds

import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel

/**
 * Per-launch UI and flow state is kept in instance fields, while SDK handles are kept in the
 * companion object because they must outlive this activity.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: PhotoBinding
    private lateinit var employerViewModel: EmployerViewModel
    private lateinit var paidFunViewModel: PaidFunViewModel
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * True only while the PIN dialog is open; goToMain and noMapDataPause return early while it is
     * set, leaving navigation to the dialog's dismiss listener.
     */
    private var pinDialogShowing = false
    /**
     * Set by goToMain before it checks the dialog, so a navigation blocked by the PIN dialog is
     * remembered and replayed on dismiss.
     */
    private var mainReady = false
    /**
     * Same role as mainReady for the SNActivity route; the dismiss listener checks it first, so it
     * wins if both are set.
     */
    private var snReady = false

    private lateinit var settings: AppSettings

    /**
     * Both ABI lists are only logged in onCreate.
     */
    private val abis64: Array<String> = Build.SUPPORTED_64_BIT_ABIS
    private val abis32: Array<String> = Build.SUPPORTED_32_BIT_ABIS

    /**
     * Mirrors the "need_alert" preference; any value other than 2 makes onCreate show the update
     * warning instead of loading straight away.
     */
    private var alertState = 1

    companion object {
        /**
         * Assigned only by initDeviceManager, which only the terminal branch of startLoading
         * calls, so it stays null in other modes and every call on it is null-safe.
         */
        var deviceManager: DeviceManager? = null
            private set
        // The build's flavour (Maven property app.flavour: mobile, terminal, med)
        var isTerminalMode = BuildConfig.FLAVOR == "terminal"
            internal set
        /**
         * Chooses MedMainActivity over MainActivity in goToMain.
         */
        var isMedModule = BuildConfig.FLAVOR == "med"
            internal set
        /**
         * Folder of saved face templates, set in onCreate to dataDir/fsdk/faces; loadFaceTemplates
         * reads <serviceNumber>.bin files from it, so it must be set before that call.
         */
        lateinit var dir: File
        // Face SDK уже инициализирован в этом процессе
        private var facesInitialized = false
        val instance =
            SplashActivity()
        /**
         * Used only by runSynchronized.
         */
        private val lock = Any()
        /**
         * These lateinit handles are set by initFaceSdk, and templateIndex is replaced again by
         * loadFaceTemplates; reading any of them before initFaceSdk succeeds throws
         * UninitializedPropertyAccessException.
         */
        lateinit var service: FacerecService
        lateinit var faceDetector: ProcessingBlock
        lateinit var faceFitter: ProcessingBlock
        lateinit var faceTemplateExtractor: ProcessingBlock
        lateinit var livenessEstimator: ProcessingBlock
        lateinit var matcherModule: ProcessingBlock
        lateinit var templateIndex: DynamicTemplateIndex

        /**
         * Releases the six SDK objects, but not the service, and clears the flag so the next
         * initFaceSdk builds them again; each handle must already be initialized or the lateinit
         * access throws.
         */
        fun disposeAll() {
            faceDetector.dispose()
            faceFitter.dispose()
            faceTemplateExtractor.dispose()
            templateIndex.dispose()
            matcherModule.dispose()
            livenessEstimator.dispose()
            facesInitialized = false
        }

        /**
         * Runs the block while holding the companion lock and returns its value, so blocks passed
         * through here never overlap each other; code that touches the SDK handles directly is not
         * covered by this lock.
         */
        fun <T> runSynchronized(block: () -> T): T {
            synchronized(lock) {
                return block()
            }
        }

        // The names other files use for the members above
        val controller get() = deviceManager?.let { DeviceController(it) }
        /**
         * Each alias reads its backing field on every call, so callers see new handles after
         * initFaceSdk runs again.
         */
        val detectorBlock get() = faceDetector
        val fitterBlock get() = faceFitter
        val extractorBlock get() = faceTemplateExtractor
        val livenessBlock get() = livenessEstimator
        val matcherBlock get() = matcherModule
    }

    /** Плавное появление логотипа в Splash */
    private fun startLogoAnimation() {
        // Needs binding, so it only works after onCreate has inflated the layout.
        AnimationUtils.loadAnimation(this, AnimIds.logoFade)
            .also { binding.photoImage.startAnimation(it) }
    }

    // ---------------------------------------------------------------------
    //  Генерация PrivateKey по PEM-строке
    // ---------------------------------------------------------------------
    /**
     * Преобразует PEM-строку с PKCS#8 приватным ключом в PrivateKey.
     */
    private fun parsePrivateKey(ki: String): PrivateKey {
        // Takes the first PEM block, treats its content bytes as a PKCS#8 DER encoding and builds
        // an RSA key from them; a non-RSA key makes generatePrivate throw, and use closes the
        // reader either way.
        return PemReader(
            StringReader(ki)
        ).use { pemParser ->
            val string = pemParser.readPemObject().content
            val encoded = PKCS8EncodedKeySpec(string)
            KeyFactory.getInstance("RSA")
                .generatePrivate(encoded)
        }
    }

    // ---------------------------------------------------------------------
    //  Инициализация Face SDK и подготовка templateIndex
    // ---------------------------------------------------------------------
    /**
     * Инициализирует Face SDK, создаёт блоки обработки и template index для поиска лиц.
     */
    private fun initFaceSdk() {
        // Any exception is logged here; an SDKException also restarts the whole process via
        // ProcessPhoenix, while other failures leave facesInitialized false so a later call tries
        // again.
        try {
            if (!facesInitialized) {
                // Reads the library config and license from dataDir/fsdk, so unpackAssets or
                // copyAssets must have written those files first.
                service = FacerecService.createService(
                    "libfacerec.so",
                    applicationInfo.dataDir + "/fsdk/conf/facerec",
                    applicationInfo.dataDir + "/fsdk/license"
                )
                // All contexts are configured before any block is created; each block's context is
                // disposed right after that block is built from it.
                val detectorContext = service.createContext()
                detectorContext.get("unit_type").setString("FACE_DETECTOR")
                detectorContext.get("modification").setString("uld")
                detectorContext.get("precision_level").setLong(1)
                val fitterContext = service.createContext()
                fitterContext.get("unit_type").setString("FACE_FITTER")
                val extractorContext = service.createContext()
                extractorContext.get("unit_type").setString("FACE_TEMPLATE_EXTRACTOR")
                extractorContext.get("modification").setString("30m")
                val matcherContext = service.createContext()
                matcherContext.get("unit_type").setString("MATCHER_MODULE")
                matcherContext.get("modification").setString("30m")
                val livenessContext = service.createContext()
                livenessContext.get("unit_type").setString("LIVENESS_ESTIMATOR")
                livenessContext.get("modification").setString("2d_light")
                livenessContext.get("version").setLong(3)
                val indexContext = service.createContext()
                // The capacity, model and license settings here match those in loadFaceTemplates,
                // which rebuilds the index; the two must be changed together.
                indexContext.get("capacity").setLong(15000)
                indexContext.get("model_version").setString("30m_1")
                indexContext.get("async").setBool(false)
                indexContext.get("max_license_count").setLong(15000)
                faceDetector = service.createProcessingBlock(detectorContext)
                FaceContextDisposer.INSTANCE.dispose(detectorContext)
                faceFitter = service.createProcessingBlock(fitterContext)
                FaceContextDisposer.INSTANCE.dispose(fitterContext)
                faceTemplateExtractor = service.createProcessingBlock(extractorContext)
                FaceContextDisposer.INSTANCE.dispose(extractorContext)
                templateIndex = service.createDynamicTemplateIndex(indexContext)
                FaceContextDisposer.INSTANCE.dispose(indexContext)
                matcherModule = service.createProcessingBlock(matcherContext)
                FaceContextDisposer.INSTANCE.dispose(matcherContext)
                livenessEstimator = service.createProcessingBlock(livenessContext)
                FaceContextDisposer.INSTANCE.dispose(livenessContext)
                // Set last, so an exception partway through leaves it false and the next call
                // rebuilds every block.
                facesInitialized = true
            }
        } catch (e: Exception) {
            Log.e("DDD1", "Splash Activity:", e)
            if (e is SDKException) {
                ProcessPhoenix.triggerRebirth(this)
            }
        }
    }

    // ---------------------------------------------------------------------
    //  Проверка MAC-адреса на сервере с помощью корутин
    // ---------------------------------------------------------------------
    /**
     * Отправляет mac на сервер и возвращает true, если в ответе есть "services".
     */
    private suspend fun checkMacOnServer(mac: String?): Boolean {
        // In this file it is called with the device serial number. A null or empty value returns
        // false without any network call; otherwise the request runs on a new IO scope and this
        // function suspends on the deferred.
        val deferredResult = CompletableDeferred<Boolean>()
        if (!mac.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.e("MacCheck", "Server")
                    val body = JSONObject().apply {
                        put("mac_address", mac)
                    }
                    // khttp's post blocks, which is why it runs on Dispatchers.IO; the host comes
                    // from settings.licenseUri.
                    val response = post(
                        "https://${settings.licenseUri}/check_mac/",
                        json = body,
                        sslContext = createSslContext()  // Клиентский сертификат и доверенный сертификат сервера
                    )
                    // A body that is not JSON throws here and ends in the catch, which completes
                    // with false, so await never hangs on an exception.
                    val jsonResponse = response.jsonObject
                    // Only the presence of the "services" key is checked; its value is ignored.
                    deferredResult.complete(jsonResponse.has("services"))
                } catch (ex: Exception) {
                    Log.e("MacCheck", "ERROR: ${ex.message}")
                    ex.printStackTrace()
                    deferredResult.complete(false)
                }
            }

            return deferredResult.await()
        } else {
            return false
        }
    }

    /**
     * Builds a TLS context for mutual authentication from three raw resources: the client
     * certificate, the server certificate and the client's PEM key.
     */
    private fun createSslContext(): SSLContext {
        // Загрузка сертификата клиента
        val clientCertBytes = application.resources.openRawResource(RawIds.clientCert).readBytes()
        // Загрузка сертификата сервера
        val serverCertBytes = application.resources.openRawResource(RawIds.serverCert).readBytes()
        // Загрузка приватного ключа клиента
        val privateKeyString = application.resources.openRawResource(RawIds.clientKey)
            .bufferedReader(Charsets.UTF_8)    // <-- Используем UTF-8
            .use { it.readText() }
        // Загрузка клиентского сертификата
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // The cast requires an X.509 certificate; a resource of any other kind fails with
        // ClassCastException.
        val clientCert = certificateFactory
            .generateCertificate(ByteArrayInputStream(clientCertBytes)) as X509Certificate
        // Загрузка серверного сертификата
        val caCertificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(serverCertBytes)) as X509Certificate
        // Преобразуем приватный ключ клиента из PEM в PrivateKey
        val privateKey: PrivateKey = parsePrivateKey(privateKeyString)
        // KeyStore c клиентским ключом для KeyManagerFactory
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null initializes an empty keystore, which KeyStore requires before any
            // entry can be set.
            load(null, null)
            // Сертификаты клиента и сервера
            setCertificateEntry("client_cert", clientCert)
            // TrustManagerFactory built from this keystore trusts its certificate entries, so the
            // server is checked against these entries rather than the system CA store.
            setCertificateEntry("server_cert", caCertificate)
            // The key's chain holds only the client certificate, and this password must match the
            // one given to kmf.init below.
            setKeyEntry("client_key", privateKey, "KEYSTORE_PASSWORD".toCharArray(), arrayOf(clientCert))
        }
        // Создаём SSLContext с взаимной аутентификацией
        return SSLContext.getInstance("TLS").apply {
            // 1) KeyManagerFactory - это клиентский сертификат/ключ
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray())
            // 2) TrustManagerFactory - чтобы проверять сертификат сервера
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Using the same keystore means both certificate entries, client and server, are
            // trusted.
            tmf.init(keyStore)
            // Инициализируем SSLContext
            init(kmf.keyManagers, tmf.trustManagers, SecureRandom())
        }
    }

    // ---------------------------------------------------------------------
    //  Распаковка assets
    // ---------------------------------------------------------------------
    /** Запускает распаковку assets через Thread и ждёт её конца */
    private fun unpackAssets() {
        // Starting the thread and then calling join blocks the calling coroutine's IO thread until
        // unpacking ends; the task catches its own exceptions.
        Thread {
            unpackAssetsTask(this)
        }.apply { start() }.join()
    }

    private fun unpackAssetsTask(activity: SplashActivity) {
        try {
            // The facerec native library is loaded before any file is copied.
            System.loadLibrary("facerec")

            // читаем хеш
            val newAssetsHash = activity.assets.open("assets-hash.txt")
                .bufferedReader(Charsets.UTF_8)    // <-- Используем UTF-8
                .use { it.readLine() }

            // copyAssetsTask uses the same preferences file and key, so either method's stored
            // hash lets the other skip the copy.
            val preferences = activity.getSharedPreferences("fe9733f0bfb7", Context.MODE_PRIVATE)

            val oldAssetsHash = preferences.getString("assets-hash", null)
            // The copy is skipped only when a stored hash exists and equals the packaged one; on
            // first run the stored value is null, so everything is copied.
            if (oldAssetsHash != null && oldAssetsHash == newAssetsHash) {
                // уже всё распаковано
                return
            }

            val outDirPath = "${activity.applicationInfo.dataDir}/fsdk"
            val outDir = File(outDirPath)
            outDir.mkdirs()

            // Walks the three asset roots breadth-first: a path whose listing is empty is copied
            // as a file, and a non-empty listing adds its children to the queue.
            val queue = ArrayDeque<String>()
            queue.add("share")
            queue.add("conf")
            queue.add("license")

            while (queue.isNotEmpty()) {
                val assetPath = queue.poll()
                // A null listing skips the entry.
                val list = activity.assets.list(assetPath) ?: continue
                if (list.isEmpty()) {
                    // файл
                    activity.assets.open(assetPath).use { inputStream ->
                        val outFile = File(outDir, assetPath)
                        // Parent folders are created on demand, e.g. share/x/y.bin creates
                        // fsdk/share/x before writing.
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { output ->
                            inputStream.copyTo(output, 10*1024)
                        }
                    }
                } else {
                    // папка
                    for (child in list) {
                        queue.add("$assetPath/$child")
                    }
                }
            }

            // Сохраняем хеш
            preferences.edit().putString("assets-hash", newAssetsHash).apply()
            // The hash is saved only after every file has been written, so a failure partway
            // repeats the whole copy on the next start.
            Log.d("FaceSDK", "Files successfully unpacked")
        } catch (e: Exception) {
            Log.e("FaceSDK", "Error during unpacking", e)
            // Runs on the UI thread because this task runs on a worker thread; the hash is not
            // saved on this path.
            activity.runOnUiThread { activity.finishAffinity() }
        }
    }

    /** Копирование assets через Thread с собственным буфером; ждёт его конца */
    private fun copyAssets() {
        // Same blocking pattern as unpackAssets; only the terminal branch of startLoading uses it.
        Thread {
            copyAssetsTask(this)
        }.apply { start() }.join()
    }

    /**
     * Same result as unpackAssetsTask with conf queued first, a manual 10 KB buffer and a
     * synchronous commit of the hash.
     */
    private fun copyAssetsTask(activity: SplashActivity) {
        try {
            System.loadLibrary("facerec")

            val buf = ByteArray(10 * 1024)
            // считываем хеш из assets
            val newAssetsHash = BufferedReader(
                InputStreamReader(activity.assets.open("assets-hash.txt"))
            ).readLine()
            // читаем старый
            val preferences = activity.getSharedPreferences(
                "fe9733f0bfb7",
                Context.MODE_PRIVATE
            )
            val oldAssetsHash = preferences.getString("assets-hash", null)
            // если хеш не изменился - не распаковываем заново
            if (oldAssetsHash == null || oldAssetsHash != newAssetsHash) {
                val rootDir = activity.applicationInfo.dataDir
                val queue = ArrayDeque<String>()
                queue.add("conf")
                queue.add("share")
                queue.add("license")
                while (queue.isNotEmpty()) {
                    val fileOrFolderName = queue.element()
                    queue.remove()
                    val arr = activity.assets.list(fileOrFolderName)
                    // A null listing makes the non-null assertion throw, which is caught below and
                    // finishes the app.
                    if (arr!!.isEmpty()) {
                        val inputStream = activity.assets.open(fileOrFolderName)
                        val resultfilename = "$rootDir/fsdk/$fileOrFolderName"
                        // The path always contains /fsdk/, so parentFile is not null here.
                        File(resultfilename).parentFile.mkdirs()
                        val os = FileOutputStream(resultfilename)
                        while (true) {
                            val read = inputStream.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (read <= 0) break
                            os.write(buf, 0, read)
                        }
                        inputStream.close()
                        os.close()
                    } else {
                        // добавляем подпапки
                        for (item in arr) {
                            queue.add("$fileOrFolderName/$item")
                        }
                    }
                }
                // запоминаем хеш
                val editor = preferences.edit().apply {
                    putString("assets-hash", newAssetsHash)
                }
                // commit writes synchronously and returns false on failure; the loop repeats it
                // until it reports success.
                while (!editor.commit()) { }
            }
        } catch (e: Exception) {
            Log.e("UnpackAssetsActivity", e.message!!)
            e.printStackTrace()
            activity.finishAffinity()
        }
    }

    // ---------------------------------------------------------------------
    //  Загрузка шаблонов лиц в индекс
    // ---------------------------------------------------------------------
    /**
     * Пересоздаёт template index и в фоне загружает в него сохранённые шаблоны лиц.
     * Возвращает CompletableDeferred<Int>, который завершается значением 0 после загрузки.
     */
    fun loadFaceTemplates(employerViewModel: EmployerViewModel): CompletableDeferred<Int> {
        // Requires initFaceSdk to have run, because it disposes the current index and uses the
        // service; the new index has the same settings, so every load starts from an empty index.
        templateIndex.dispose()
        val indexContext = service.createContext()
        indexContext.get("capacity").setLong(15000)
        indexContext.get("model_version").setString("30m_1")
        indexContext.get("async").setBool(false)
        indexContext.get("max_license_count").setLong(15000)
        templateIndex = service.createDynamicTemplateIndex(indexContext)
        FaceContextDisposer.INSTANCE.dispose(indexContext)
        // Created on first use so a missing folder counts as having no saved faces.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Completes with 0 after the loop and with -1 if the view model or the index throws; the
        // callers in this file only await it and do not check the value.
        val deferred = CompletableDeferred<Int>()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val employees = employerViewModel.getEmployeesWithFace()
                for (employee in employees) {
                    val uuid = employee.faceUuid
                    // Employees without a face UUID are skipped.
                    if (uuid != null) {
                        // E.g. serviceNumber 17 gives dir/17.bin.
                        val faceFile = File(dir, "${employee.serviceNumber}.bin")
                        // A template file that is missing or unreadable skips this employee only,
                        // so the others still load.
                        val tmpl = try {
                            FileInputStream(faceFile).use { service.loadContextTemplate(it) }
                        } catch (ex: Exception) {
                            Log.e("DDD1", "load face ${employee.serviceNumber}: ", ex)
                            continue
                        }

                        // Создаём контекст
                        val context = service.createContext()
                        try {
                            context["face_template"]["template"].setContextTemplate(tmpl)
                            context["face_template"]["uuid"].setString(uuid)
                            templateIndex.addContextTemplate(tmpl, uuid)
                        } finally {
                            FaceContextDisposer.INSTANCE.dispose(context)
                        }
                    }
                }
                // Если всё ок — возвращаем 0
                deferred.complete(0)
            } catch (ex: Exception) {
                Log.e("DDD1", "load faces error: ", ex)
                deferred.complete(-1)
            }
        }
        return deferred
    }

    // ---------------------------------------------------------------------
    //  Переход на MainActivity
    // ---------------------------------------------------------------------
    /**
     * Запускает MainActivity (или MedMainActivity), если диалог PIN не открыт.
     */
    private fun goToMain() {
        // Runs on the main thread because it starts an activity; mainReady is set before the
        // dialog check so a blocked call can be replayed.
        CoroutineScope(Dispatchers.Main).launch {
            mainReady = true
            if (pinDialogShowing) return@launch

            val intent = if (!isMedModule) {
                Intent(this@SplashActivity, MainActivity::class.java)
            } else {
                Intent(this@SplashActivity, MedMainActivity::class.java)
            }
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the splash screen from the back stack.
            finish()
        }
    }

    // ---------------------------------------------------------------------
    //  Переход на SNActivity
    // ---------------------------------------------------------------------
    /**
     * Запускает SNActivity, если диалог PIN не открыт.
     */
    private fun noMapDataPause() {
        // Same deferral pattern as goToMain, but leads to SNActivity.
        CoroutineScope(Dispatchers.Main).launch {
            snReady = true
            if (pinDialogShowing) return@launch

            val intent = Intent(this@SplashActivity, SNActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    // ---------------------------------------------------------------------
    //  Обработчик длинного клика по логотипу
    // ---------------------------------------------------------------------
    /**
     * Настраивает deviceManager и показывает диалог ввода ПИН-кода для закрытия приложения.
     */
    private fun onLogoLongClick(view: View?): Boolean {
        // Shows the system bars and leaves kiosk mode first, so the PIN dialog can be used;
        // outside terminal mode deviceManager is null and these calls do nothing.
        deviceManager?.setSystemBarVisible(true)
        deviceManager?.setNavigationVisible(true)
        deviceManager?.setKioskMode(false)
        // Показываем диалог ввода пин-кода
        showPinDialog()
        // Возвращаем true как признак того, что мы обработали событие
        return true
    }

    // ---------------------------------------------------------------------
    //  Инициализация DeviceManager
    // ---------------------------------------------------------------------
    /**
     * Получает и инициализирует DeviceManager, подписывается на его готовность.
     */
    private fun initDeviceManager(context: Context) {
        // Called from an IO coroutine; the ready listener hands the light controller to
        // MainActivity.
        deviceManager = DeviceManager.getInstance(context)
        deviceManager?.init(context)
        deviceManager?.setOnReadyListener {
            onDeviceManagerReady()
        }
    }

    // ---------------------------------------------------------------------
    //  Готовность DeviceManager
    // ---------------------------------------------------------------------
    /**
     * Передаёт контроллер в MainActivity и задаёт пакет приложения в DeviceManager.
     */
    private fun onDeviceManagerReady() {
        // Static hand-off: MainActivity reads this field later, and it is null if the manager is
        // absent.
        MainActivity.lightController = deviceManager?.getLightController()
        // The package passed here is the app's own, so kiosk mode locks the device to this app.
        deviceManager?.setKioskPackage("talravel.by.alcoshow")
    }

    // ---------------------------------------------------------------------
    //  Предупреждающий диалог
    // ---------------------------------------------------------------------
    /**
     * Показываем предупреждение с кнопкой "Продолжить".
     */
    private fun showUpdateAlert(context: Context) {
        // Not cancelable, so pressing Continue is the only way past it; that stores 2 and starts
        // loading, and the alert is not shown again.
        val builder = MaterialAlertDialogBuilder(
            context,
            ThemeIds.alertDialogTheme
        ).apply {
            setTitle("Внимание!")
            setCancelable(false)
            setMessage(
                "После обновления ваша база данных может быть пуста " +
                        "(даже если не пуста следуйте указаниям)! Вам следует зайти в настройки" +
                        " - список сотрудников и нажать кнопку удалить. Если база данных была создана" +
                        " вручную - создать заново. Если база данных через сервер - дождаться полной " +
                        "синхронизации."
            )

            // "Продолжить"
            setPositiveButton("Продолжить") { dialog, which ->
                // Запоминаем что пользователь подтвердил
                sharedPreferences.edit().apply {
                    // 2 is the value onCreate treats as confirmed.
                    putInt("need_alert", 2)
                    apply()
                }
                // Дальше запускаем загрузку
                startLoading()
            }
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    // ---------------------------------------------------------------------
    //  Окно ввода пин-кода
    // ---------------------------------------------------------------------
    /**
     * Показывает диалог для ввода пин-кода, чтобы закрыть приложение.
     */
    private fun showPinDialog() {
        val dialogBinding = EditCardBinding.inflate(layoutInflater)
        // Set before the dialog is shown so a loading step that finishes meanwhile defers its
        // navigation.
        pinDialogShowing = true

        val dialog = MaterialAlertDialogBuilder(this)
            .setBackground(ColorDrawable(Color.TRANSPARENT))
            .setView(dialogBinding.root)
            .create()

        dialogBinding.pinCodeEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Checked only at exactly 4 characters: a match kills the process at once, and a
                // mismatch shows the error text, which stays visible after further edits.
                if (s?.length == 4) {
                    if (s.contentEquals(settings.getPinCode())) {
                        // Ends the process directly, so no activity callbacks run.
                        Process.killProcess(Process.myPid())
                    }
                    dialogBinding.errorText.visibility = View.VISIBLE
                }
            }
        })

        // Replays whichever navigation was blocked while the dialog was open, SNActivity first; if
        // neither flag is set, loading is still running and will navigate by itself.
        dialog.setOnDismissListener {
            pinDialogShowing = false
            when {
                snReady -> {
                    noMapDataPause()
                }
                mainReady -> {
                    goToMain()
                }
            }
        }

        dialog.show()
        // Pan mode moves the window so the keyboard does not cover the PIN field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogBinding.pinCodeEt.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(dialogBinding.pinCodeEt, InputMethodManager.SHOW_IMPLICIT)
    }

    // ---------------------------------------------------------------------
    //  Логика при общем старте приложения
    // ---------------------------------------------------------------------
    /**
     * Запускает анимацию и загрузку. Вне терминального режима распаковывает assets,
     * готовит Face SDK и переходит на MainActivity. В терминальном режиме ждёт серийный номер,
     * проверяет терминал (локально или на сервере) и либо переходит на SNActivity,
     * либо готовит Face SDK и переходит на MainActivity.
     */
    private fun startLoading() {
        // Анимация
        startLogoAnimation()

        // Non-terminal path: assets are unpacked, the SDK is initialized and templates are loaded,
        // in that order.
        if (!isTerminalMode) {
            // На устройствах rockchip сразу переходим на SNActivity
            val currentBrand = Build.BRAND.lowercase(Locale.getDefault())
            // Devices of this brand skip the face setup and go straight to SNActivity.
            if (currentBrand == "rockchip") {
                noMapDataPause()
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                // An empty terminal number is passed on this path.
                paidFunViewModel.loadPaidFunctions(this@SplashActivity, "")
                unpackAssets() // распаковка
                // unpackAssets returns once the conf and license files under fsdk are written,
                // which initFaceSdk reads.
                delay(1000)
                // Together with the delays the fixed waits add 1.5 s on top of the real work
                // before templates load.
                initFaceSdk() // Инициализация face
                delay(500)
                // Navigation waits until the index is filled.
                loadFaceTemplates(employerViewModel).await()
                goToMain() // переходим на MainActivity
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                initDeviceManager(this@SplashActivity)
                val preferences = getSharedPreferences("settings", MODE_PRIVATE)

                // Ждём, пока deviceManager отдаст непустой серийный номер
                while (true) {
                    // Polls every 100 ms until the manager returns a non-empty serial, then waits
                    // 500 ms more; if no serial ever arrives the loop keeps running.
                    if (deviceManager != null) {
                        val value = deviceManager?.getSerialNumber()
                        if (!value.isNullOrEmpty()) {
                            Log.w("DDD1", "SN: ${deviceManager?.getSerialNumber()}")
                            delay(500)
                            break
                        }
                    }
                    delay(100)
                }
                // Проверяем терминал
                val savedTerminal = preferences.getString("terminal_number", "")
                // The default is "", so this is never null; it is true once an earlier start has
                // saved a terminal number.
                val isTerminal = savedTerminal?.isNotEmpty()!!
                val currentSN = deviceManager?.getSerialNumber()
                // The serial is read again; an empty value restarts the process.
                if (currentSN.isNullOrEmpty()) {
                    ProcessPhoenix.triggerRebirth(this@SplashActivity)
                } else {
                    if (!isTerminal) {
                        // проверим на сервере
                        val onServer = checkMacOnServer(currentSN)
                        if (!onServer) {
                            // A server rejection leads to SNActivity instead of face setup.
                            noMapDataPause()
                            finish()
                            return@launch
                        }
                        // Если сервер ответил - сохраняем номер терминала
                        Log.e("DDD1", "Active server")
                        // savedTerminal is always empty in this branch, so the empty number is
                        // passed here too.
                        paidFunViewModel.loadPaidFunctions(this@SplashActivity, savedTerminal)
                        preferences.edit().apply {
                            putString("terminal_number", deviceManager?.getSerialNumber())
                            apply()
                        }
                        // Копируем assets в фоне
                        copyAssets()
                        // copyAssets returns once fsdk/conf and fsdk/license are written, which
                        // initFaceSdk reads.
                        delay(3000)
                        // Same SDK sequence as the non-terminal path, with a 3 s wait after
                        // copying.
                        initFaceSdk()       // Инициализируем Face SDK
                        delay(500)
                        loadFaceTemplates(employerViewModel).await()
                        // Всё настроено, идем дальше
                        goToMain()
                        finish()
                    } else {
                        Log.e("DDD1", "Active local")
                        // Local branch: the saved terminal number is passed to the paid-functions
                        // load and no server check is made.
                        paidFunViewModel.loadPaidFunctions(this@SplashActivity, savedTerminal)
                        Log.e("DDD1", "Is terminal")
                        // Копируем assets в фоне
                        copyAssets()
                        delay(3000)
                        Log.e("DDD1", "Face sdk loaded")

                        initFaceSdk()       // Инициализируем Face SDK
                        delay(500)
                        Log.e("DDD1", "Processing blocks created")
                        // Стартуем загрузку templates
                        loadFaceTemplates(employerViewModel).await()

                        Log.e("DDD1", "Faces loaded")
                        // Всё настроено, идем дальше
                        goToMain()
                        finish()
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    //  onCreate
    // ---------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The view models and settings are created before startLoading can run, because it and
        // checkMacOnServer use them.
        super.onCreate(savedInstanceState)
        binding = PhotoBinding.inflate(layoutInflater)
        employerViewModel = ViewModelProvider(this).get(EmployerViewModel::class.java)
        paidFunViewModel = ViewModelProvider(this).get(PaidFunViewModel::class.java)
        paidFunViewModel.attachActivity(this)
        settings = AppSettings(this)
        PaidFunViewModel.initialize(this)

        setContentView(binding.root)
        // Assigned before any call to loadFaceTemplates, which reads it.
        dir = File("${applicationInfo.dataDir}/fsdk/faces")

        // 64/32-bit ABIs
        Log.i("DDD1", "Supported ABIs64: ${abis64.joinToString()}")
        Log.i("DDD1", "Supported ABIs32: ${abis32.joinToString()}")

        // Получаем сохранённую настройку
        sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The default 2 means a missing key skips the alert; only another stored value shows it.
        alertState = sharedPreferences.getInt("need_alert", 2)

        if (alertState != 2) {
            // Показать предупреждающий диалог
            showUpdateAlert(this)
        } else {
            // Пользователь уже всё подтвердил - сразу к загрузке
            startLoading()
        }

        // Длинное нажатие на логотип открывает диалог ПИН-кода
        binding.photoImage.setOnLongClickListener { v ->
            onLogoLongClick(v)
        }
    }

}
