/*
 * Runs one breath-alcohol test screen. It follows the connected tester's state through the shared
 * BLE view model and drives the camera, a progress bar, a reset countdown, video recording and
 * result storage from each state change. onViewCreated subscribes to the device and its testState.
 * Wait and Blow start the reset countdown, and Blow also starts the progress animation and the
 * recording. Finish flags the next analyzed frame for capture, Result shows and stores the value,
 * and Error hands off to RetryTestTask. Results are appended as JSON to shared preferences and,
 * when enabled and paid for, sent with the photos to Telegram chats on a background IO scope; the
 * last photo can also be checked against the employee's stored face off the main thread.
 */
package talravel.by.alcoshow.fragments

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import app.bluetooth.BleListenerRegistry
import app.bluetooth.Device
import app.core.AppSettings
import app.core.CaptureState
import app.core.FaceContextDisposer
import viewmodels.BleViewModel as MainViewModel
import viewmodels.PaidFunViewModel as SharedViewModel
import app.res.DrawableIds
import app.ui.binding.CameraScreenBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnTokenCanceledListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import telegram.TelegramSender
import viewmodels.CameraViewModel
import viewmodels.EmployerViewModel
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import com.vdt.face_recognition.sdk.Context as SdkContext

/**
 * The lateinit view members are set in onCreateView, and every later callback relies on them being
 * set.
 */
class AlcoFragment : Fragment() {
    companion object {
        // True while the measurement screen is shown: MainActivity then leaves it on screen.
        private var running = false
        fun isRunning() = running
    }

    override fun onStart() {
        super.onStart()
        running = true
    }

    override fun onStop() {
        running = false
        super.onStop()
    }

    /**
     * All four view models are scoped to the activity, so their values outlive this fragment's
     * view.
     */
    private val viewModel: MainViewModel by activityViewModels()
    private val sharedViewModel: SharedViewModel by activityViewModels()
    private val cameraViewModel: CameraViewModel by activityViewModels()
    private val employerViewModel: EmployerViewModel by activityViewModels()

    internal lateinit var binding: CameraScreenBinding
    internal lateinit var settings: AppSettings
    internal lateinit var navController: NavController
    private lateinit var context: Context

    /** The lens of the shared camera: the terminal's fixed back lens, the phone's front one. */
    internal val cameraFacing: Int
        get() = if (SplashActivity.isTerminalMode) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT

    /** The photos of this test (960x1280), with their time when the time stamp is paid for. */
    internal val photoList = mutableListOf<Pair<Bitmap, LocalDateTime?>>()
    /**
     * The last state seen from the tester; it stays null until the first state arrives.
     */
    internal var testState: CaptureState? = null

    /** Set while the photo taken at the end of the test is still to be checked against the employee's face. */
    internal var isFaceRecognitionReady = false
    /**
     * This IO scope is not tied to the fragment's lifecycle, so Telegram sends and face checks
     * keep running after the view is gone; the callbacks that touch binding check view first.
     */
    internal val backgroundScope = CoroutineScope(Dispatchers.IO)
    private var capturePhoto = false
    private var employer: Employer? = null
    private var device: Device? = null
    /**
     * The listener is kept so it can be removed from BleListenerRegistry when the device changes
     * or the view is destroyed.
     */
    private var bleListener: ((ByteArray) -> Unit)? = null
    private var recording: Recording? = null
    private var resetCountdown: CountDownTimer? = null
    /**
     * Animates progressIndicator's progress property from 0 to 100; its duration is set to the
     * reset time on Blow.
     */
    private lateinit var progressAnimator: ObjectAnimator

    /**
     * NONE makes applyResult do nothing, and INCONCLUSIVE shares its hint with any value not named
     * in applyResult.
     */
    enum class FaceCheckResult { NONE, NO_FACE, MULTIPLE_FACES, INCONCLUSIVE, WRONG_PERSON }

    class PhotoFaceAnalysisResult(val value: FaceCheckResult)

    /**
     * Both coordinates are written together by fetchLocation, so storeResult checks only
     * latitude's isInitialized before using both.
     */
    private lateinit var latitude: String
    private lateinit var longitude: String

    private fun getSendToTelegramEnabled(): Boolean = settings.getSendToTelegramEnabled()

    /**
     * With time left, calls switchLightMode with null and shows the remaining seconds with one
     * decimal in the default locale, e.g. 4300 ms gives 4.3. At zero, waits 100 ms, soft-resets
     * the tester when the blocker is off and a device is connected, then navigates back.
     */
    private fun resetTimer(remainingMs: Long) {
        if (remainingMs > 0) {
            lifecycleScope.launch(Dispatchers.Main) {
                MainActivity.switchLightMode(null)
                val value = String.format("%.1f", remainingMs / 1000.0)
                binding.filterChip.text = "Сброс через: $value с"
            }
        } else {
            lifecycleScope.launch {
                delay(100L)
                if (!settings.getBlockerEnabled() && viewModel.device.value != null) {
                    viewModel.device.value?.softReset()
                }
                // With inclusive false, the destination itself stays on the back stack and becomes
                // the current screen.
                navController.popBackStack(DrawableIds.backStackDestination, false)
            }
        }
    }

    /**
     * Only the Finalize event is handled. A recording that finalized with an error is left alone,
     * and one whose test did not reach Result is deleted from MediaStore. Otherwise the video is
     * copied on the IO dispatcher when Telegram sending is enabled.
     */
    private fun onRecordFinalized(event: VideoRecordEvent, device: Device) {
        if (event !is VideoRecordEvent.Finalize) return
        lifecycleScope.launch {
            if (event.hasError()) return@launch
            // Recordings that did not end with a result are removed
            if (device.testState.value != CaptureState.Result) {
                context.contentResolver.delete(event.outputResults.outputUri, null)
                return@launch
            }
            if (getSendToTelegramEnabled()) {
                withContext(Dispatchers.IO) {
                    viewModel.copyVideoMediaStore(event)
                }
            }
        }
    }

    /**
     * onViewCreated calls this only after ACCESS_FINE_LOCATION is granted.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLocation(mFusedLocationClient: FusedLocationProviderClient) {
        lifecycleScope.launch {
            val locationTask = mFusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                NonCancellableToken()
            )
            locationTask.addOnSuccessListener { location: Location? ->
                if (location == null) {
                    latitude = "---"
                    longitude = "---"
                    return@addOnSuccessListener
                }
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
            }
        }
    }

    /**
     * Creates the view-bound state that every later callback relies on, including the animator
     * aimed at the indicator's progress property.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CameraScreenBinding.inflate(inflater, container, false)
        context = requireContext()
        settings = AppSettings(context)
        navController = findNavController()
        progressAnimator = ObjectAnimator.ofInt(binding.progressIndicator, "progress", 0, 100)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drops photos left from an earlier view of this fragment instance.
        photoList.clear()
        employer = employerViewModel.value.value
        // Face checking is armed only when the employee has a stored face id.
        isFaceRecognitionReady = employer?.faceUuid != null
        if (settings.telegramLocationEnabled &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            fetchLocation(LocationServices.getFusedLocationProviderClient(requireActivity()))
        }
        // On each device change the old BLE listener is removed before a new one is added, so at
        // most one ByteArrayConsumer from this fragment stays registered.
        viewModel.device.observe(viewLifecycleOwner) { device ->
            this.device = device
            bleListener?.let { BleListenerRegistry.removeListener(it) }
            bleListener = device?.let { ByteArrayConsumer(this, it) }?.also { BleListenerRegistry.addListener(it) }
            device?.testState?.observe(viewLifecycleOwner) { state -> onTestState(device, state) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera is rebound on every resume because onPause stops analysis on the shared
        // controller.
        ResetCameraAction(this)()
    }

    override fun onPause() {
        super.onPause()
        MainActivity.cameraController.stopAnalysis()
    }

    /**
     * Releases what is tied to the view: the BLE listener, the countdown, the animation and any
     * running recording. backgroundScope is left running.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        bleListener?.let { BleListenerRegistry.removeListener(it) }
        bleListener = null
        resetCountdown?.cancel()
        progressAnimator.cancel()
        recording?.stop()
    }

    /** Binds the preview and the frame analyzer of the shared camera to this screen again. */
    internal fun restartCamera() {
        MainActivity.cameraController.attachPreview(binding.cameraPreview.surfaceProvider)
        // The flag is read and cleared together on the analyzer thread, so a Finish state triggers
        // capture on the next analyzed frame only.
        MainActivity.cameraController.setAnalyzer { image ->
            val take = capturePhoto
            capturePhoto = false
            CameraFrameAnalyzer(image, take, this, false)()
        }
    }

    /** The tester's own text (what it shows beside the result), refreshed on each frame it sends. */
    internal fun processFrame(frame: ByteArray, device: Device) {
        binding.cameraPreview.post {
            if (view != null) binding.statusText.text = device.displayLive().value ?: ""
        }
    }

    /**
     * Switches to Main so that analyzer or IO threads can show a thumbnail; nothing happens once
     * the view is gone.
     */
    internal suspend fun showPhoto(bitmap: Bitmap) = withContext(Dispatchers.Main) {
        if (view != null) binding.thumbnailImage.setImageBitmap(bitmap)
    }

    private fun onTestState(device: Device, state: CaptureState?) {
        testState = state
        when (state) {
            CaptureState.Wait -> {
                ProgressResetTask(progressAnimator, this).run()
                startResetCountdown()
            }
            CaptureState.Blow -> {
                binding.counterText.text = ""
                // The bar fills over the reset time, e.g. a resetTime of 5 gives a 5000 ms
                // animation.
                progressAnimator.duration = (settings.resetTime * 1000).toLong()
                progressAnimator.start()
                startResetCountdown()
                startRecording(device)
            }
            // Only arms the flag; the photo itself is taken by the next analyzed frame in
            // restartCamera.
            CaptureState.Finish -> capturePhoto = true
            CaptureState.Result -> showResult(device)
            CaptureState.Error -> lifecycleScope.launch { RetryTestTask(progressAnimator, this@AlcoFragment, device).invoke() }
            else -> Unit
        }
    }

    /** While the test waits for a breath, the screen counts down the reset time to the test's reset. */
    private fun startResetCountdown() {
        // The running countdown is cancelled first, so Wait followed by Blow restarts it from the
        // full reset time.
        resetCountdown?.cancel()
        // Ticks every 100 ms to update the chip; onFinish resets the tester and navigates back
        // through resetTimer(0).
        resetCountdown = object : CountDownTimer((settings.resetTime * 1000).toLong(), 100L) {
            override fun onTick(millisUntilFinished: Long) = resetTimer(millisUntilFinished)
            override fun onFinish() = resetTimer(0)
        }.start()
    }

    /**
     * A result above the excess value lights the lamp red, any other green; the result is kept
     * for sending, and after the reset time the screen goes back.
     */
    private fun showResult(device: Device) {
        // Stopping the countdown keeps its onFinish from navigating before the result's own delay
        // ends. Stopping the recording while the state is Result keeps the video.
        resetCountdown?.cancel()
        progressAnimator.cancel()
        binding.progressIndicator.progress = 100
        recording?.stop()
        // Posted: the tester's value may still be on its way to the main thread, and the
        // countdown's last light reset (posted by resetTimer) must come before the result's light.
        lifecycleScope.launch(Dispatchers.Main) {
            // A missing reading counts as 0.0. The comparison is strict, so with excessValue 0.3 a
            // reading of 0.35 fails and exactly 0.3 passes.
            val value = device.weight.value ?: 0.0
            binding.valueText.text = String.format("%.2f ‰", value)
            binding.summaryCard.visibility = View.VISIBLE
            MainActivity.setLight(if (value > settings.excessValue) MainActivity.PassResult.NotPassed else MainActivity.PassResult.Passed)
            storeResult(value)
        }
        // After the full reset time, resetTimer(0) resets the tester and returns to the earlier
        // screen.
        lifecycleScope.launch {
            delay((settings.resetTime * 1000).toLong())
            resetTimer(0)
        }
    }

    /**
     * Writes the result where MainActivity's resend reads the unsent ones: a SKUD entry (an array
     * of events for /addevents) when a SKUD address is set. With sending to Telegram on and paid
     * for, the report goes to each chat; TelegramSender keeps what a chat did not get for resend.
     */
    private fun storeResult(value: Double) {
        val time = LocalDateTime.now()
        // Any skudDir other than exit, including an empty one, gives direction 1.
        val direction = if (settings.skudDir == "exit") 0 else 1
        if (settings.skudUri.isNotEmpty()) {
            // Without an employer, the event carries id 0 and an empty card; the time is ISO local
            // date-time with no zone.
            val event = JSONObject().put("event", "alco").put("id", employer?.id ?: 0)
                .put("card", employer?.cardId ?: "").put("dir", direction)
                .put("result", value).put("time", time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            // Each entry is wrapped in its own one-element array, so the stored list is an array
            // of arrays.
            append("skud_results", JSONArray().put(event))
        }
        // Chat ids become strings and blank ones are dropped; with none left, no report is sent.
        val chatIds = settings.telegramChatIds.map { it.toString() }.filter { it.isNotBlank() }
        // The paid flag must be exactly true; a null value counts as not paid for.
        if (getSendToTelegramEnabled() && sharedViewModel.enabledLiveData.value == true && chatIds.isNotEmpty()) {
            val caption = buildString {
                append("${employer?.name ?: "---"}\n")
                append("${String.format("%.2f ‰", value)}\n")
                append(time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")))
                // The coordinates line is added only once fetchLocation has delivered; a null fix
                // shows dashes.
                if (settings.telegramLocationEnabled && ::latitude.isInitialized) append("\n$latitude, $longitude")
            }
            // Frames from the camera view model come first, then this test's photos, which are
            // copied under the photoList lock. Each image is compressed to JPEG at quality 30.
            val photos = (cameraViewModel.frames.map { it.first } + synchronized(photoList) { photoList.map { it.first } })
                .map { bitmap -> ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 30, it) }.toByteArray() }
            // Runs on backgroundScope, so sending continues after the screen pops back.
            backgroundScope.launch { TelegramSender.sendReport(context, chatIds, photos, caption) }
        }
    }

    /**
     * The store name picks the preferences file. The JSON array saved under results (empty when
     * absent) gets the entry appended and is written back asynchronously with apply.
     */
    private fun append(store: String, entry: Any) {
        val prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE)
        val results = JSONArray(prefs.getString("results", "[]"))
        prefs.edit().putString("results", results.put(entry).toString()).apply()
    }

    /** Records the test when recording is on and the video function is paid for. */
    private fun startRecording(device: Device) {
        val capture = MainActivity.cameraController.videoCapture ?: return
        if (!settings.videoRecordEnabled || sharedViewModel.sendVideoEnabled.value != true || recording != null) return
        // The file is named with the current epoch milliseconds and goes to the external video
        // collection. Events come on the main executor and are handled by onRecordFinalized.
        val values = ContentValues().apply { put(MediaStore.Video.Media.DISPLAY_NAME, "alco_${System.currentTimeMillis()}") }
        val options = MediaStoreOutputOptions.Builder(context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(values).build()
        recording = capture.output.prepareRecording(context, options)
            .start(ContextCompat.getMainExecutor(context)) { event -> onRecordFinalized(event, device) }
    }

    /** Checks the last photo of the test against the employee's face, off the main thread. */
    internal fun startRecognition() {
        // The flag is cleared before the early returns, so the check runs at most once per armed
        // test, even when there is no face id or photo.
        isFaceRecognitionReady = false
        val expected = employer?.faceUuid ?: return
        val photo = synchronized(photoList) { photoList.lastOrNull()?.first } ?: return
        backgroundScope.launch {
            // Any exception, from building the context or from the match, yields INCONCLUSIVE; a
            // created image context is disposed in both cases.
            val result = try {
                val imageContext = toFaceContext(photo)
                try {
                    SplashActivity.runSynchronized(FaceMatchCheck(imageContext, this@AlcoFragment, expected))
                } finally {
                    FaceContextDisposer.INSTANCE.dispose(imageContext)
                }
            } catch (e: Exception) {
                FaceCheckResult.INCONCLUSIVE
            }
            // Applied on Main; applyResult itself skips the result when the view is gone.
            withContext(Dispatchers.Main) { ResultApplyTask(this@AlcoFragment, PhotoFaceAnalysisResult(result)).run() }
        }
    }

    /** Fits the face found by the detector and extracts its template; null when that fails. */
    internal fun findFace(imageContext: SdkContext): SdkContext? = try {
        SdkInitializer(imageContext)()
    } catch (e: Exception) {
        null
    }

    internal fun applyResult(value: FaceCheckResult) {
        if (view == null || value == FaceCheckResult.NONE) return
        binding.hintText.text = when (value) {
            FaceCheckResult.NO_FACE -> getString(R.string.face_check_no_face)
            FaceCheckResult.MULTIPLE_FACES -> getString(R.string.face_check_multiple_faces)
            FaceCheckResult.WRONG_PERSON -> getString(R.string.face_check_wrong_person)
            else -> getString(R.string.face_check_inconclusive)
        }
    }

    /**
     * Packs ARGB pixels into tightly packed RGB bytes and drops alpha, keeping the low 8 bits of
     * each shift. For example, 0xFF102030 becomes 0x10, 0x20, 0x30, and a 960x1280 photo yields
     * 3,686,400 bytes.
     */
    private fun toFaceContext(bitmap: Bitmap): SdkContext {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgb = ByteArray(pixels.size * 3)
        for (i in pixels.indices) {
            rgb[i * 3] = (pixels[i] shr 16).toByte()
            rgb[i * 3 + 1] = (pixels[i] shr 8).toByte()
            rgb[i * 3 + 2] = pixels[i].toByte()
        }
        return SplashActivity.service.createContextFromFrame(rgb, bitmap.width, bitmap.height, SdkContext.Format.FORMAT_RGB, 0)
    }

    // Token that is never cancelled
    private class NonCancellableToken : CancellationToken() {
        override fun isCancellationRequested(): Boolean = false
        /**
         * Listeners are attached to a fresh token source that is never cancelled, so they are
         * never called.
         */
        override fun onCanceledRequested(cancellationListener: OnTokenCanceledListener): CancellationToken =
            CancellationTokenSource().token
    }

}
