/*
 * Runs a face-pass screen. Camera frames are rotated and mirrored, then passed to face detection
 * shared with SplashActivity. When exactly one large face is seen, a box is drawn on an overlay
 * and one recognition at a time runs on an IO coroutine. A live, recognized face is mapped to an
 * Employer by uuid and posted as a "face" event to the configured apiUri over mutual TLS;
 * non-empty values from MainActivity.sharedFlow are looked up and posted as "card" events.
 * onCreate caches context, which onCreateView needs for AppSettings, and every process call on the
 * SDK blocks goes through SplashActivity.runSynchronized.
 */
package talravel.by.alcoshow.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.transition.MaterialFadeThrough
import com.google.common.util.concurrent.ListenableFuture
import com.vdt.face_recognition.sdk.DynamicTemplateIndex
import com.vdt.face_recognition.sdk.FacerecService
import com.vdt.face_recognition.sdk.ProcessingBlock
import com.vdt.face_recognition.sdk.Context as SdkContext
import app.core.AppSettings
import app.ui.binding.CameraControlsBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONObject
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.StringReader
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import app.core.shutDownOnDestroy

/**
 * Holds camera, SDK and pass state for the screen. The SDK fields are lateinit and are assigned in
 * bindCamera before the analyzer is installed, so no frame can reach them unassigned.
 */
class ApiFragment : Fragment() {
    /**
     * Defaults to false, so outside isTerminalMode a recognized pass keeps this screen open.
     */
    private var livenessEnabled = false
    /**
     * Front lens by default. onViewCreated switches it to the back lens under isTerminalMode
     * before startCamera, and bindCamera reads it only when building the selector.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT
    private lateinit var binding : CameraControlsBinding
    /**
     * Cached in onCreate. onCreateView reads it for AppSettings, which works because a Fragment's
     * onCreate runs before onCreateView.
     */
    private lateinit var context : Context
    private lateinit var activity: Activity
    private lateinit var employerViewModel: EmployerViewModel
    private lateinit var sharedViewModel: PaidFunViewModel
    /**
     * A single thread runs the analyzer, so frames are processed one after another.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Idle timer. It is cancelled and restarted after each recognized pass, so the full timeout
     * counts again from the last pass.
     */
    private lateinit var sleepTimer: CountDownTimer
    private lateinit var settings: AppSettings
    /**
     * This and the processing blocks below are borrowed from SplashActivity in bindCamera, not
     * created here.
     */
    private lateinit var service: FacerecService
    private lateinit var faceDetector: ProcessingBlock
    private lateinit var faceFitter: ProcessingBlock
    private lateinit var faceTemplateExtractor: ProcessingBlock
    private lateinit var matcherModule: ProcessingBlock
    private lateinit var livenessEstimator: ProcessingBlock
    private lateinit var templateIndex: DynamicTemplateIndex

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):  View {
        binding = CameraControlsBinding.inflate(inflater, container, false)
        employerViewModel = ViewModelProvider(requireActivity())[EmployerViewModel::class.java]
        sharedViewModel = ViewModelProvider(requireActivity())[PaidFunViewModel::class.java]
        // A new, empty MutableLiveData is assigned to the view model's value each time the view is
        // created.
        employerViewModel.value = MutableLiveData()
        settings = AppSettings(context)
        // Only the layout's visibility depends on blockDirEnabled; the check state below is set
        // from skudDir either way.
        binding.skudDirLayout.visibility = if (settings.blockDirEnabled) View.GONE else View.VISIBLE
        // Exactly one button ends up checked: the first when skudDir is "enter", and the second
        // for "exit" or any other stored value.
        binding.firstButton.isChecked = settings.skudDir == "enter"
        binding.secondButton.isChecked = !binding.firstButton.isChecked
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Earlier observers are removed first, so repeated onResume calls do not stack observers
        // that would each look up the same value.
        MainActivity.sharedFlow.removeObservers(viewLifecycleOwner)
        MainActivity.sharedFlow.observe(viewLifecycleOwner, Observer { value ->
            if (value!!.isNotEmpty()) {
                lookupEmployer(value)
            }
        })
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (SplashActivity.isTerminalMode) {
            // Under isTerminalMode the preview is mirrored on the same axis the analyzer flips frames, so
            // the overlay matches the picture.
            if(settings.isTa500Enabled) binding.cameraPreview.scaleY = -1f else binding.cameraPreview.scaleX = -1f
            lensFacing = CameraSelector.LENS_FACING_BACK
            // livenessEnabled is copied from autoSyncEnabled. recognizeFace checks liveness
            // whatever this flag holds; the flag only controls the return to splash.
            livenessEnabled = settings.autoSyncEnabled
        }
        binding.firstButton.setOnClickListener{onEnterClick(it)}
        binding.secondButton.setOnClickListener{onExitClick(it)}
        // Shows the device serial; when deviceManager is null, the safe call yields null and the
        // text is empty.
        binding.statusText.text = SplashActivity.deviceManager?.getSerialNumber()
        // The camera binds asynchronously, so the sleep timer below starts before the first frame
        // is analyzed.
        startCamera()
        val navController = findNavController()
        // sleepTime is in minutes; 5 gives 300000 ms.
        val timeout = 1000 * 60 * settings.sleepTime
        // Returns to the splash screen after the idle timeout while this screen is shown
        sleepTimer = object : CountDownTimer(timeout, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Once another destination is current, the timer stops itself, so it does not run
                // on behind a different screen.
                if (navController.currentDestination?.id != R.id.nav_api_home) sleepTimer.cancel()
            }

            override fun onFinish() {
                // The destination is checked again so that navigation happens only from this
                // screen.
                if (navController.currentDestination?.id == R.id.nav_api_home) navController.navigate(R.id.action_api_frag_to_splash_frag)
            }
        }
        sleepTimer.start()
        // COMPATIBLE mode makes PreviewView draw through a TextureView.
        binding.cameraPreview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        reenterTransition = MaterialFadeThrough()
        context = requireContext()
        activity = requireActivity()
    }
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so bindCamera touches the binding and
        // viewLifecycleOwner on the main thread.
        cameraProviderFuture.addListener({ bindCamera(cameraProviderFuture) }, ContextCompat.getMainExecutor(context))
    }
    private fun bindCamera(future: ListenableFuture<ProcessCameraProvider>) {
        // get() returns without waiting, because the listener fires only after the future has
        // completed.
        cameraProvider = future.get()
        cameraExecutor = Executors.newSingleThreadExecutor()
        // A new executor is made for each bind, and it is tied to the view lifecycle.
        viewLifecycleOwner.shutDownOnDestroy(cameraExecutor)
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(binding.cameraPreview.surfaceProvider)
        }
        val coefficient = settings.apiScore
        // These locals are captured by the analyzer lambda and by the recognition coroutine, and
        // they persist across frames for this bind. recognizing lets only one recognition run at a
        // time, and passResult picks the box colour.
        var incorrectMatches = 0
        var correctMatches = 0
        var recognizing = false
        var passResult = MainActivity.PassResult.Passing
        // Read from SplashActivity on each bind, so SplashActivity must have created them before
        // this screen binds the camera.
        service = SplashActivity.service
        faceDetector = SplashActivity.faceDetector
        faceFitter = SplashActivity.faceFitter
        faceTemplateExtractor = SplashActivity.faceTemplateExtractor
        templateIndex = SplashActivity.templateIndex
        matcherModule = SplashActivity.matcherModule
        livenessEstimator = SplashActivity.livenessEstimator
        val imageAnalyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().apply {
                setAnalyzer(cameraExecutor) {
                    try {
                        val matrix = Matrix().apply {
                            // Rotation makes the frame upright, and createBitmap sizes the result
                            // to the transformed bounds. For example, a 640x480 frame at 270
                            // degrees becomes 480x640.
                            postRotate(it.imageInfo.rotationDegrees.toFloat())
                            // The analyzer flips frames in every mode: vertically when
                            // isTa500Enabled, otherwise horizontally.
                            if(settings.isTa500Enabled) postScale(1f, -1f) else postScale(-1f, 1f) }
                        val rotatedFrame = Bitmap.createBitmap(it.toBitmap(), 0, 0, it.width, it.height, matrix, false)
                        // A new ARGB_8888 bitmap starts transparent. Only the face box is drawn on
                        // it, so publishing it also clears the previous frame's box.
                        val emptyBitmap = Bitmap.createBitmap(rotatedFrame.width, rotatedFrame.height, Bitmap.Config.ARGB_8888)
                        val frameContext = toFacerecFrame(rotatedFrame)
                        // Detection runs only while no USB device is attached; otherwise the hint
                        // text is shown and detection is skipped.
                        if (!MainActivity.isUsbAttached) {
                            activity.runOnUiThread { displayProgressDialog(false) }
                            SplashActivity.runSynchronized { faceDetector.process(frameContext) }
                        } else activity.runOnUiThread { displayProgressDialog(true) }
                        if (frameContext != null) {
                            val objects = frameContext["objects"]
                            // Only a frame with exactly one face is drawn and recognized. Zero or
                            // several faces leave the overlay blank and the counters unchanged.
                            if (objects.size().toInt() == 1) {
                                val canvas = Canvas(emptyBitmap)
                                val bbox = objects[0]["bbox"]
                                // bbox values are fractions of the frame, and each side is pulled
                                // in by 10 px. For example, left 0.25 and right 0.75 on a 480-wide
                                // frame give 130 and 350, a width of 220.
                                val left = bbox.get(0).double.toFloat() * emptyBitmap.width + 10f
                                val top = bbox.get(1).double.toFloat() * emptyBitmap.height + 10f
                                val right = bbox.get(2).double.toFloat() * emptyBitmap.width - 10f
                                val bottom = bbox.get(3).double.toFloat() * emptyBitmap.height - 10f
                                val rect = RectF(left, top, right, bottom)
                                // Boxes under 200 px on either side after the inset are skipped:
                                // no outline and no recognition.
                                if (rect.width() >= 200.0f && rect.height() >= 200.0f) {
                                    val paint = Paint().apply {
                                        color = when (passResult) {
                                            MainActivity.PassResult.Passing -> { Color.WHITE }
                                            MainActivity.PassResult.NotPassed -> Color.RED
                                            MainActivity.PassResult.Passed -> Color.GREEN
                                        }
                                        style = Paint.Style.STROKE
                                        strokeWidth = 8f
                                    }
                                    // The 1000 px corner radius makes the outline an oval rather
                                    // than a rectangle.
                                    canvas.drawRoundRect(rect, 1000.0f, 1000.0f, paint)
                                    // recognizing stays true until the coroutine finishes. Frames
                                    // that arrive in the meantime only draw the box in the current
                                    // colour.
                                    if (!recognizing) {
                                        recognizing = true
                                        CoroutineScope(Dispatchers.IO).launch {
                                            // If extractTemplates fails it returns null,
                                            // recognizeFace then returns null, and the attempt
                                            // counts as a miss.
                                            val employer = recognizeFace(extractTemplates(frameContext),coefficient)
                                            if (employer != null)  { correctMatches++ }else{ incorrectMatches++ }
                                            // A hit resets both counters, so three misses without
                                            // a hit set NotPassed. recognizing stays true through
                                            // the 3 s delay, which keeps the box red for that
                                            // time.
                                            if (incorrectMatches == 3){
                                                Log.i("DDD1","Can't recognize")
                                                correctMatches = 0
                                                incorrectMatches = 0
                                                passResult = MainActivity.PassResult.NotPassed
                                                delay(3000)
                                            }
                                            // A single hit is enough, because correctMatches
                                            // reaches 1 on the first recognized employer.
                                            if (correctMatches == 1){
                                                Log.i("DDD1", "Employee authorized: ${employer?.name}")
                                                correctMatches = 0
                                                incorrectMatches = 0
                                                passResult = MainActivity.PassResult.Passed
                                                // The event is sent on its own coroutine. During the
                                                // 1 s delay the box stays green and no new
                                                // recognition starts.
                                                sendFaceEvent(employer)
                                                sleepTimer.cancel()
                                                delay(1000)
                                                sleepTimer.start()
                                                // When livenessEnabled is set (only possible under
                                                // isTerminalMode), a pass also returns to the splash
                                                // screen, and navigation must run on the main
                                                // thread.
                                                if(livenessEnabled){ CoroutineScope(Dispatchers.Main).launch { returnToSplash() }
                                                    delay(300)
                                                }
                                            }
                                            // The gate reopens and the colour resets only after
                                            // any hold delay, so the red or green state stays
                                            // visible for that delay.
                                            recognizing = false
                                            passResult = MainActivity.PassResult.Passing
                                        }
                                    }
                                }
                            }
                        } else {
                            incorrectMatches = 0
                            correctMatches = 0
                            recognizing = false
                        }
                        // Closing the ImageProxy lets the next frame be delivered. The overlay
                        // update below uses only emptyBitmap, not the proxy.
                        it.close()
                        CoroutineScope(Dispatchers.Main).launch {
                            // Passed is kept local: from here MainActivity.passResult only
                            // receives Passing or NotPassed.
                            if (passResult != MainActivity.PassResult.Passed) MainActivity.passResult = passResult
                            binding.apply { previewOverlay.setImageBitmap(emptyBitmap) }
                        }
                    } catch (e: Exception) {
                        Log.e("DDD1", "Home Frag Start Camera", e)
                        // Closed here too, or no further frames are delivered.
                        it.close()
                    }
                }
            }
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        try {
            // unbindAll drops any earlier use cases, so a repeat bind replaces them. The new ones
            // follow the view lifecycle.
            cameraProvider?.unbindAll()
            cameraProvider?.bindToLifecycle(this.viewLifecycleOwner, cameraSelector, preview, imageAnalyzer)
        } catch (exc: Exception) {
            Log.e("DDD1", "", exc)
        }
    }
    /**
     * Uses the same action as the sleep timer. The caller launches it on the Main dispatcher
     * because navigation must run on the main thread.
     */
    private suspend fun returnToSplash(){
        findNavController().navigate(R.id.action_api_frag_to_splash_frag)
    }
    private fun displayProgressDialog(visible: Boolean){
        if (visible)  {
            binding.hintText.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the hint's layout space, so showing and hiding it does not shift the
            // screen.
            binding.hintText.visibility = View.INVISIBLE
        }
    }
    private fun lookupEmployer(query: String) {
        // Each lookup adds an observer tied to the view lifecycle. Every emission of the returned
        // LiveData, including null, sends a card event on IO.
        employerViewModel.getEmployer(query).observe(viewLifecycleOwner, Observer { employer: Employer? -> CoroutineScope(Dispatchers.IO).launch { sendEmployerEvent(employer) } })
    }
    /**
     * The recognition coroutine does not wait for the HTTP result.
     */
    private fun sendFaceEvent(employer: Employer?) { CoroutineScope(Dispatchers.IO).launch { sendEmployerFaceEvent(employer) } }
    private suspend fun sendEmployerFaceEvent(employer: Employer?){
        // With a null employer the face event sends nothing and shows nothing, unlike the card
        // event, which reports cardNotFound.
        if (employer != null) {
            val apiUrl = settings.apiUri; if (apiUrl.isNotEmpty()) {
            try {
                val apiHost = "https://${apiUrl}/raiseevent"
                // dir is 1 when the first (enter) button is checked, otherwise 0. It is read from
                // the button state, not from skudDir.
                val json = JSONObject().apply { put("event", "face");put("id", employer.id);put("card", employer.cardId); if (!binding.firstButton.isChecked) put("dir",0) else put("dir",1) }
                // A fresh mutual-TLS context is built for each request, with a 5 s timeout. A
                // status other than 200 is only logged.
                val response = khttp.post(apiHost, json = json, timeout = 5.0, sslContext = createSslContext())
                if (response.statusCode == 200) Log.e("ApiEvent","Sended") else Log.e("ApiEvent","Failure")
            }catch (e: Exception){
                // Any failure, including loading the bundled certificates or key, shows a snackbar
                // and is passed to writeDebugLog.
                MainActivity.snackbarHelper.show("Произошла ошибка при работе в API",android.R.drawable.ic_dialog_alert)
                Log.e("DDD1", "authorizeEmployerByFace (API FRAG): ", e)
                writeDebugLog(e.stackTraceToString())}
        } else MainActivity.snackbarHelper.show("IP пуст. Введите IP в настройках", android.R.drawable.ic_dialog_alert)
        }
    }
    /**
     * Builds the same request as the face event, but with event "card". The three outcomes are a
     * post, an empty apiUri snackbar, or cardNotFound for a null employer.
     */
    private suspend fun sendEmployerEvent(employer: Employer?){
        if (employer != null) {
            val apiUrl = settings.apiUri; if (apiUrl.isNotEmpty()) {
            try {
                val apiHost = "https://${apiUrl}/raiseevent"
                val json = JSONObject().apply { put("event", "card");put("id", employer.id);put("card", employer.cardId); if (!binding.firstButton.isChecked) put("dir",0) else put("dir",1) }
                val response = khttp.post(apiHost, json = json, timeout = 5.0, sslContext = createSslContext())
                if (response.statusCode == 200) Log.e("ApiEvent","Sended") else Log.e("ApiEvent","Failure")
            }catch (e: Exception){
                MainActivity.snackbarHelper.show("Произошла ошибка при работе в API",android.R.drawable.ic_dialog_alert)
                Log.e("DDD1", "authorizeEmployerByFace (API FRAG): ", e)
                writeDebugLog(e.stackTraceToString())}
        } else MainActivity.snackbarHelper.show("IP пуст. Введите IP в настройках", android.R.drawable.ic_dialog_alert)
        } else {MainActivity.snackbarHelper.show(getString(R.string.cardNotFound), R.drawable.baseline_error_24)}
    }
    /**
     * Reads the first PEM block and decodes its bytes as a PKCS#8 key spec, so the resource must
     * hold an RSA key in PKCS#8 form.
     */
    private fun loadPrivateKey(privateKey: String): PrivateKey {return PemReader(StringReader(privateKey)).use {pemReader -> val pem = pemReader.readPemObject().content
        return PKCS8EncodedKeySpec(pem).let { KeyFactory.getInstance("RSA").generatePrivate(it) }
    }}
    // Packs the ARGB pixels of the bitmap into an RGB byte frame for the recognition SDK
    private fun toFacerecFrame(bitmap: Bitmap): SdkContext? {
        val w = bitmap.width;val h = bitmap.height;val pixels = IntArray(w * h);val p = ByteArray(w * h * 3)
        // Alpha is dropped and toByte keeps the low 8 bits, so no masking is needed. For example,
        // pixel 0xFF336699 gives the bytes 0x33, 0x66 and 0x99.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);for (i in 0 until w * h) { p[i*3+0] = (pixels[i] shr 16).toByte(); p[i*3+1] = (pixels[i] shr  8).toByte()
            p[i*3+2] = (pixels[i] shr  0).toByte() }
        // The frame is handed over as tightly packed RGB, with rows of w*3 bytes.
        return service.createContextFromFrame(p, w, h, SdkContext.Format.FORMAT_RGB, 0)
    }
    /**
     * Runs faceFitter, faceTemplateExtractor and livenessEstimator, in that order, on the
     * detection context under one runSynchronized call. It returns the same context, now filled
     * in, or null if any block throws.
     */
    private fun extractTemplates(frameContext: SdkContext?): SdkContext? { if (frameContext != null) try { SplashActivity.runSynchronized { faceFitter.process(frameContext);faceTemplateExtractor.process(frameContext);livenessEstimator.process(frameContext) }; return frameContext } catch (e: Exception) { Log.e("DDD1", "Extract Templates Api Frag",e) }; return null }
    /**
     * Returns null unless the first object's liveness value is "REAL". Otherwise it queries
     * templateIndex with that object's template through matcherModule and maps the first result's
     * uuid to an Employer.
     */
    private suspend fun recognizeFace(context: SdkContext?, coefficient: Float): Employer?  {
        try { if (context == null) return null;if (context["objects"][0]["liveness"]["value"].string != "REAL") return null
            val matchContext = service.createContext();matchContext.get("template_index").setDynamicTemplateIndex(templateIndex)
            matchContext["queries"].setContextTemplate(context["objects"].get(0)["face_template"]["template"].contextTemplate)
            SplashActivity.runSynchronized { matcherModule.process(matchContext) }; val idx = matchContext["results"][0]["index"].long.toInt();val distance = matchContext["results"][0]["distance"].double
            // The score is scaled to percent and compared with apiScore. A score of 0.873 becomes
            // 87.3 and passes a coefficient of 85.
            val score = matchContext["results"][0]["score"].double * 100; val uuid = matchContext["results"][0]["uuid"].string; CoroutineScope(Dispatchers.Main).launch { binding.titleText.text = "${String.format("%.1f",score )}%" }
            Log.i("DDD1", "Index: $idx distance: $distance score:$score uuid: $uuid")
            // The score must be strictly greater than the coefficient; a score equal to it does
            // not pass.
            if (score > coefficient) {return employerViewModel.getEmployerByUuid(uuid!!)
            } else return null
        } catch (e: Exception) { Log.e("DDD1", "Api recog error: ",e) }
        return null
    }
    // Mutual TLS context built from the bundled client certificate, server certificate and client key
    private fun createSslContext(): SSLContext {
        val clientCertBytes = resources.openRawResource(R.raw.client_crt).readBytes()
        val clientKeyBytes = resources.openRawResource(R.raw.client_pem).readBytes()
        val caCertInputStream = InputStreamReader(resources.openRawResource(R.raw.ca_crt), Charset.forName("UTF-8"))
        val caCert = BufferedReader(caCertInputStream, 8192).use { it.readText() }
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val clientCert = certificateFactory.generateCertificate(ByteArrayInputStream(clientCertBytes)) as X509Certificate
        val serverCert = certificateFactory.generateCertificate(ByteArrayInputStream(caCert.toByteArray())) as X509Certificate
        val clientKey = loadPrivateKey(String(clientKeyBytes))
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty in-memory store for the entries below.
            load(null, null)
        }
        keyStore.setCertificateEntry("client_cert", clientCert)
        keyStore.setCertificateEntry("server_cert", serverCert)
        // The private key is stored with the client certificate as its chain. The password given
        // here must match the one passed to the KeyManagerFactory below.
        keyStore.setKeyEntry("client_key", clientKey, "KEYSTORE_PASSWORD".toCharArray(), arrayOf(clientCert))
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, "KEYSTORE_PASSWORD".toCharArray())
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            // Trust comes from the same store, so the two certificate entries, server_cert and
            // client_cert, are the trust anchors.
            init(keyStore)
        }
        return SSLContext.getInstance("TLS").apply {
            init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())
        }
    }
    private fun onEnterClick(view: View){
        // Stores the choice so that the next onCreateView checks the same button.
        settings.skudDir = "enter"
    }
    private fun onExitClick(view: View){
        settings.skudDir = "exit"
    }
    /**
     * Runs only under isTerminalMode. It writes the message to its own file inside a folder for
     * the current day under the public Documents directory.
     */
    private fun writeDebugLog(message: String){
        if(SplashActivity.isTerminalMode){
            // Unmounted storage is only logged; the write below is still attempted and its failure
            // is caught.
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) Log.e("DDD1","Environment not permited")
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            val path = "${Environment.DIRECTORY_DOCUMENTS}/AlcoPostCrashes/Server Debug/$date"
            val file = Environment.getExternalStoragePublicDirectory(path)
            if (file == null || (!file.exists())) {
                // mkdirs also creates the missing parent folders of the dated path.
                file?.mkdirs()
                Log.e("DDD1","Folder created")
            }
            // The name has one-second resolution, so two failures in the same second write to the
            // same file and the later one overwrites it.
            val fileName = SimpleDateFormat("HH-mm-ss_dd-MM-yyyy", Locale.getDefault()).format(Date())
            val logFile = File(file, "api_${fileName}" + ".txt")
            // A failed write is only logged, as this runs inside an error handler.
            runCatching { logFile.writeText(message) }.onFailure { Log.e("DDD1", "Debug log not written", it) }
        }
    }
}
