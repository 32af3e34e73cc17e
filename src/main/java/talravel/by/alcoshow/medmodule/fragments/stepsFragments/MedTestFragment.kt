/*
 * Runs one breath test on a Bluetooth tester and drives the screen from the tester's testState.
 * onCreateView loads the settings and onViewCreated builds the reset timer, the progress animator
 * and the CameraX use cases, so they must run in that order. onStatusChanged then hands the
 * fragment to small task classes that reach its internal members. The main thread sets the
 * volatile capturing flag, and the camera analyzer thread reads and clears it to decide which
 * frames become photos in capturedFrames. Animators started through storeAnimator are tracked in
 * one list, so reset, result and teardown can cancel all of them.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.bluetooth.Device
import app.core.CaptureState
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import app.res.DrawableIds
import app.ui.binding.ScanResultBinding
import khttp.structures.files.FileLike
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.SplashActivity
import viewmodels.BleViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import java.io.File
import java.time.LocalDateTime
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The alcotester step: starts a test on the connected tester, takes photos while the person
 * blows, shows the result, stores it for the report and goes on to the next step. Without a result
 * the step returns to the start after the reset time.
 */
class MedTestFragment : Fragment() {
    internal val TAG = "MedTestFragment"
    /**
     * binding, context, sp and medSettingsViewModel are assigned in onCreateView, while alcotester
     * and timer are assigned in onViewCreated. Reading any of these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ScanResultBinding
    internal lateinit var context: Context
    internal lateinit var sp: SharedPreferences
    internal lateinit var alcotester: Device
    internal lateinit var medSettingsViewModel: SettingsViewModel
    internal lateinit var timer: CountDownTimer
    internal var isTimerRunning = false
    /**
     * Front lens by default. Terminal mode switches it to the back lens in onCreateView, before
     * startCamera reads it.
     */
    internal var cameraFacing = CameraSelector.LENS_FACING_FRONT

    /** The photos of this test with their time (kept only with the paid time stamp). */
    internal val capturedFrames: MutableList<Pair<Bitmap, LocalDateTime?>> = Collections.synchronizedList(ArrayList())
    /**
     * These view models are scoped to the activity, so they outlive this fragment and are shared
     * with the activity's other fragments.
     */
    internal val paidFunViewModel: PaidFunViewModel by activityViewModels()
    internal val resultViewModel: MeasurementViewModel by activityViewModels()
    internal val employerViewModel: EmployerViewModel by activityViewModels()
    private val bleViewModel: BleViewModel by activityViewModels()

    /**
     * These getters read binding on every access, so they are valid only while a view exists.
     */
    internal val previewView: PreviewView get() = binding.cameraPreview
    internal val resultImage: ImageView get() = binding.thumbnailImage

    /** Several photos a test (the few-photos setting) instead of one. */
    internal val usesPaidFun get() = sp.getBoolean("few_photos_switch", false)

    /**
     * Holds only the animators started through storeAnimator, so that teardown, reset and the
     * result display can cancel them all.
     */
    private val animators = mutableListOf<ObjectAnimator>()
    private lateinit var progressAnimator: ObjectAnimator
    /**
     * Written on the main thread and read and cleared on the analyzer executor, so volatile makes
     * each write visible to the other thread.
     */
    @Volatile
    private var capturing = false
    /**
     * Non-null only if the video setting was on when the camera was bound; otherwise
     * startRecording returns at once.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ScanResultBinding.inflate(inflater, container, false)
        context = requireContext()
        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // ViewModelProvider uses the factory only when the activity has no SettingsViewModel yet;
        // otherwise it returns the existing instance.
        medSettingsViewModel =
            ViewModelProvider(requireActivity(), SettingsViewModelFactory(sp))[SettingsViewModel::class.java]
        // Devices with the back lens show it mirrored, on the axis the settings choose.
        if (SplashActivity.isTerminalMode) {
            if (medSettingsViewModel.isVerticalMirror) previewView.scaleY = -1f else previewView.scaleX = -1f
            cameraFacing = CameraSelector.LENS_FACING_BACK
        }
        return binding.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The step needs a device in bleViewModel; if there is none, the !! throws
        // NullPointerException.
        alcotester = bleViewModel.device.value!!
        // resetTime is in seconds. For example, 30 gives 30000 ms, and ticking every 100 ms gives
        // about 300 onTick calls before onFinish runs ResetStateTask.
        val resetMillis = medSettingsViewModel.resetTime.toLong() * 1000L
        timer = object : CountDownTimer(resetMillis, 100) {
            override fun onTick(millisUntilFinished: Long) = testTimeDisplay(millisUntilFinished)
            override fun onFinish() = ResetStateTask(this@MedTestFragment)()
        }
        // Loops the indicator from 0 to 100 every second until it is cancelled; it is not started
        // here.
        progressAnimator = ObjectAnimator.ofInt(binding.progressIndicator, "progress", 0, 100).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
        }
        // startCamera returns before the camera is bound, because binding happens later in the
        // provider listener on the main thread.
        startCamera()
        showIdleState()
        alcotester.testState.observe(viewLifecycleOwner) { onStatusChanged(it) }
        startTestAfresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the timer keeps onFinish from resetting and navigating after the view is
        // gone.
        timer.cancel()
        // Iterates over a copy, because removeAnimator removes entries from animators.
        animators.toList().forEach { removeAnimator(it) }
        stopCapturing()
    }

    private fun onStatusChanged(state: CaptureState?) {
        // Every branch touches binding, so updates that arrive after the view is destroyed are
        // dropped.
        if (view == null) return
        when (state) {
            CaptureState.Wait -> {
                binding.titleText.text = "Подождите..."
                TimerStartTask(this, progressAnimator)()
            }
            CaptureState.Blow -> {
                binding.titleText.text = "Дуйте"
                TimerStartTask(this, progressAnimator)()
                // startRecording does nothing when there is no video capture or a recording is
                // already running, so repeated Blow states start at most one recording.
                startRecording()
                lifecycleScope.launch { prepareRecording() }
            }
            // The analyzer takes a photo of the next frame it receives once this flag is set.
            CaptureState.InProgress -> capturing = true
            CaptureState.Result -> {
                // Stops the analyzer from adding frames before the result is saved. Stopping the
                // recording also leads to its Finalize event.
                stopCapturing()
                // Without this cancel, the reset would still fire after a valid result.
                timer.cancel()
                lifecycleScope.launch { finishRecording() }
                PlaySoundTask(this)()
                // Posted, so the result is read after the tester's updates already on their way.
                lifecycleScope.launch(Dispatchers.Main) { SaveResultCoroutine(this@MedTestFragment)() }
            }
            CaptureState.Error -> {
                binding.titleText.text = "Ошибка. Повторите"
                // Clears the failed attempt's photos before the delayed restart begins a new test.
                ClearCapturesTask(this, progressAnimator)()
                lifecycleScope.launch { DelayedRestartCoroutine(this@MedTestFragment, progressAnimator)() }
            }
            else -> Unit
        }
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // KEEP_ONLY_LATEST drops older frames while the analyzer is busy, so not every camera
            // frame is analysed.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // One photo when the breath starts; with several photos a test, every frame until the result.
            analysis.setAnalyzer(Executors.newSingleThreadExecutor()) { image ->
                if (capturing) {
                    // In one-photo mode the flag is cleared before the capture, so InProgress
                    // yields exactly one photo; with several photos, frames keep coming until
                    // Result clears the flag.
                    if (!usesPaidFun) capturing = false
                    PhotoCaptureTask(image, this)()
                } else {
                    image.close()
                }
            }
            val useCases = mutableListOf<UseCase>(preview, analysis)
            // The video setting is read only at bind time, so switching it on later has no effect
            // until the camera is bound again.
            if (shouldSendVideo()) {
                videoCapture = VideoCapture.withOutput(Recorder.Builder().build()).also { useCases.add(it) }
            }
            try {
                // unbindAll releases earlier use cases first. Binding to viewLifecycleOwner closes
                // the camera when the view is destroyed.
                provider.unbindAll()
                provider.bindToLifecycle(
                    viewLifecycleOwner,
                    CameraSelector.Builder().requireLensFacing(cameraFacing).build(),
                    *useCases.toTypedArray()
                )
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Camera: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /** The test is recorded for the video report while the video setting is on. */
    @SuppressLint("MissingPermission")
    private fun startRecording() {
        val capture = videoCapture ?: return
        // Guards against a second recording while one is still active.
        if (recording != null) return
        // Each recording is written to the shared external video collection of MediaStore.
        val options = MediaStoreOutputOptions.Builder(context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).build()
        // Events arrive on the main thread, and only Finalize is handled, by passing it to
        // handleVideoResult in a coroutine.
        recording = capture.output.prepareRecording(context, options)
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) lifecycleScope.launch { handleVideoResult(event) }
            }
    }

    internal fun shouldSendVideo() = sp.getBoolean("video_record_switch", false)

    /** The bot url (with its token) that the reports go to. */
    internal fun getUploadToken() = sp.getString("telegram_url", "").toString()

    /** Sends the recording to every Telegram chat of the settings. */
    internal fun sendVideo(token: String, file: File) {
        // The method name is appended directly to the token, so the stored url must end with a
        // slash. Each khttp.post blocks until it gets a response or hits the 60-second timeout,
        // and the file is read into memory again for every chat. A thrown error ends the loop, so
        // the remaining chats get nothing.
        for (chatId in medSettingsViewModel.telegramChatIds.filter { it.isNotBlank() }) {
            khttp.post(
                token + "sendVideo",
                data = mapOf("chat_id" to chatId),
                files = listOf(FileLike("video", file.name, file.readBytes())),
                timeout = 60.0
            )
        }
    }

    internal fun stopCapturing() {
        // stop() finalizes asynchronously. Clearing the field at once lets the next Blow start a
        // new recording.
        capturing = false
        recording?.stop()
        recording = null
    }

    internal fun storeAnimator(animator: ObjectAnimator) {
        // Storing an animator that is already in the list neither starts it again nor adds it
        // twice.
        if (animator !in animators) {
            animators.add(animator)
            animator.start()
        }
    }

    internal fun removeAnimator(animator: ObjectAnimator) {
        // An animator that is not in the list is still cancelled, and the remove then has no
        // effect.
        animator.cancel()
        animators.remove(animator)
    }

    internal fun resetStateFlags() {
        isTimerRunning = false
        capturing = false
    }

    internal fun showIdleState() {
        binding.progressIndicator.progress = 0
        binding.progressText.text = ""
    }

    /** No result in time: the tester is reset and the check goes back to the start. */
    internal fun resetTestState() {
        // Flags, capture and animators are stopped before the tester is reset and the screen pops
        // back to mainDestination, which stays on the stack.
        resetStateFlags()
        stopCapturing()
        animators.toList().forEach { removeAnimator(it) }
        alcotester.softReset()
        findNavController().popBackStack(DrawableIds.mainDestination, false)
    }

    internal fun showResult(weight: Double, weightValue: String, date: String) {
        // A negative weight shows dashes; 0.1234, for example, becomes "0.123 ‰". The format uses
        // the default locale, so the decimal separator can be a comma.
        binding.titleText.text = if (weight < 0) "---" else String.format("%.3f ‰", weight)
        binding.detailText.text = weightValue
        binding.labelText.text = date
    }

    internal fun updateUi() {
        // Cancels every tracked animator before hiding the progress area, so nothing keeps
        // animating the hidden views.
        animators.toList().forEach { removeAnimator(it) }
        binding.progressContainer.visibility = View.GONE
    }
}
