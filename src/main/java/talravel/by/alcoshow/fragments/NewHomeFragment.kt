/*
 * Runs the home screen, which picks one working mode from saved switches, paid-feature access and
 * the Bluetooth device's connection state: blocker panel, face recognition, card authorisation, a
 * plain start button, or a jump to the term screen. In recognition mode the camera analyzer
 * throttles, rotates and mirrors frames, then runs detection, fitting and liveness. It draws a
 * coloured box and hands one frame at a time to a background match against the template index. A
 * face match and a card read (text field or MainActivity.stateLiveData) meet in the same flow:
 * cancel sleepTimer, store the employee, then either open the term screen or call startTest on the
 * device. onCreate must set context and activity before onCreateView, and onViewCreated must build
 * both timers before applyMode runs.
 */
package talravel.by.alcoshow.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.transition.MaterialFadeThrough
import com.vdt.face_recognition.sdk.Context as FaceContext
import app.ui.binding.NewHomeBinding
import app.bluetooth.BlockerManager
import app.bluetooth.Device
import app.bluetooth.UsbScaleReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import app.res.DrawableIds
import app.res.DrawableRes
import app.res.StyleIds
import app.core.AppSettings
import app.core.ConnectionState
import app.core.FaceContextDisposer
import viewmodels.BleViewModel
import viewmodels.CameraViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import java.time.LocalDateTime

class NewHomeFragment : Fragment() {
    private val logTag = "NewHomeFragment"
    /**
     * Only cleared in onPause; no other read or write of this flag is shown.
     */
    private var isProcessing = false
    /**
     * Set true in onResume and false in onPause.
     */
    private var resumed = false
    /**
     * Reset to zero each time the view is created.
     */
    private var retryCount = 0
    /**
     * Built in onViewCreated from the "sleep_time" minutes. Recognition and card modes start it
     * unless a blocker is connected; a found employee cancels it.
     */
    internal lateinit var sleepTimer: CountDownTimer
    /**
     * A 10 second countdown that falls back to default mode when it finishes and cancels itself
     * once navigation leaves the home screen.
     */
    private lateinit var termTimer: CountDownTimer
    /**
     * Nullable, so onPause can cancel it safely when it was never assigned.
     */
    private var idleTimer: CountDownTimer? = null

    // View bindings
    internal lateinit var binding: NewHomeBinding

    // UI props
    private var defaultTextColor = 0
    /**
     * Not read anywhere in this class; the snackbar calls pass the same platform icon directly.
     */
    private val alertIcon = android.R.drawable.ic_dialog_alert

    // Scope
    private val mainScope = CoroutineScope(Dispatchers.Main)
    /**
     * Neither scope is bound to the fragment or view lifecycle, so work launched on them is not
     * cancelled when the view goes away.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.IO)

    // Face recognition state
    private lateinit var employerViewModel: EmployerViewModel
    private lateinit var bleViewModel: BleViewModel
    /**
     * Assigned from bleViewModel.connection in onViewCreated and null until then. Every mode check
     * compares state to Connected through safe calls, so a null device counts as not connected.
     */
    internal var bleConnection: Device? = null
    /**
     * Cleared in onPause and on entering blocker mode; onResume applies blocker mode only while
     * this is false.
     */
    private var blockerActive = false
    /**
     * Set to 1 when terminal mode mirrors the preview in onCreateView.
     */
    private var mirrorEnabled = 0
    private var focusLocked = false

    // Context / Dependencies
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var settings: AppSettings
    internal lateinit var paidFunViewModel: PaidFunViewModel

    /**
     * Unbound by blocker, card and default modes and on view destruction; the safe calls make a
     * null provider a no-op.
     */
    internal var scanController: ProcessCameraProvider? = null
    /**
     * Activity-scoped, so its analyze state is shared with other fragments; onViewCreated resets
     * it.
     */
    internal val viewModel by activityViewModels<CameraViewModel>()

    /**
     * Stops a repeated card read from starting a second device test. onPause clears it, while
     * onEmployerFound sets it without checking it.
     */
    internal var testStarted = false

    // Initial call for create view
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is created here and reused by every later callback, so nothing may touch it
        // before this line.
        binding = NewHomeBinding.inflate(inflater, container, false)
        // Card reader input without soft keyboard
        binding.cardIdReader.inputType = InputType.TYPE_NULL
        // Resets the retry counter each time the view is created.
        retryCount = 0

        // Create view models
        bleViewModel = ViewModelProvider(requireActivity()).get(BleViewModel::class.java)
        // All three view models come from the activity, so selection and access state are shared
        // with other screens.
        employerViewModel = ViewModelProvider(requireActivity()).get(EmployerViewModel::class.java)
        paidFunViewModel = ViewModelProvider(requireActivity()).get(PaidFunViewModel::class.java)
        // Clears any previously selected employee by handing the view model an empty live data.
        employerViewModel.setEmployer(MutableLiveData())

        // Local prefs
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Load mirror settings
        settings = AppSettings(context)
        // In terminal mode the preview is flipped vertically when "vertical_mirror_switch" is on,
        // otherwise horizontally. The analyzer applies the same switch to the frames it processes.
        if (SplashActivity.isTerminalMode) {
            if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                binding.cameraPreview.scaleY = -1f
            } else {
                binding.cameraPreview.scaleX = -1f
            }
            mirrorEnabled = 1
        }

        // Navigation to the sleep screen happens while the view is still being created; the
        // binding is returned anyway.
        if (settings.apiSleepEnabled) {
            findNavController().navigate(DrawableIds.sleepFragment)
        }
        return binding.root
    }

    // Interrupt camera use and controller use
    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the shared camera controller's analyzer before the binding it draws into is gone,
        // then releases the camera use cases.
        MainActivity.cameraController.stopAnalysis()
        scanController?.unbindAll()
    }

    override fun onPause() {
        super.onPause()
        // onPause clears the run flags so the next onResume picks a mode from a clean state.
        resumed = false
        MainActivity.switchLightMode(null)
        testStarted = false
        blockerActive = false
        isProcessing = false
        idleTimer?.cancel()
        // Camera frames stop while paused; recognition mode restarts the analyzer through
        // startCamera.
        MainActivity.cameraController.stopAnalysis()
    }

    override fun onResume() {
        super.onResume()
        if (!resumed) {
            resumed = true
        }
        // Prefs are reloaded because settings may have changed on another screen.
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Each mode needs its saved switch and a connected device. Recognition and card modes also
        // need paid access equal to true, and blocker mode needs the device to be a
        // BlockerManager.
        val recognitionMode = sharedPreferences.getBoolean("recognition_switch", false) &&
            paidFunViewModel.recognitionAccess().value == true &&
            bleConnection?.state?.value == ConnectionState.Connected
        val cardAuthMode = sharedPreferences.getBoolean("change_mode_switch", false) &&
            paidFunViewModel.cardAuthAccess().value == true &&
            bleConnection?.state?.value == ConnectionState.Connected
        val blockerMode = sharedPreferences.getBoolean("blocker_sw", false) &&
            bleConnection?.state?.value == ConnectionState.Connected &&
            bleConnection is BlockerManager

        // A missing "skud_dir" counts as "enter", so the enter radio is checked by default.
        if (sharedPreferences.getString("skud_dir", "enter") == "enter") {
            binding.enterRadio.isChecked = true
        } else {
            binding.exitRadio.isChecked = true
        }
        // Drops every card-reader observer tied to this view, so card mode re-registering after a
        // resume does not stack duplicates.
        MainActivity.stateLiveData.removeObservers(viewLifecycleOwner)
        // Priority is blocker, then recognition, then card, then default. Example: with both
        // recognition and card switches on and access granted, recognition mode wins.
        if (blockerMode) {
            if (!blockerActive) {
                applyMode("blocker_mode")
            }
        } else if (recognitionMode) {
            applyMode("recognition_mode")
        } else if (cardAuthMode) {
            applyMode("card_auth_mode")
        } else {
            applyMode("default")
        }
    }

    // Shows the view for the given time
    private fun blinkView(view: View, duration: Long) {
        // Overlapping calls are independent: the first delay to end hides the view even if a later
        // call is still waiting.
        mainScope.launch {
            view.visibility = View.VISIBLE
            delay(duration)
            view.visibility = View.GONE
        }
    }

    // Validations
    private fun isEntranceBlocked(cardId: String?): Boolean {
        // A null or empty card id is never blocked.
        if (cardId == null || cardId.isEmpty()) return false
        val entrancePrefs = context.getSharedPreferences("entrance", Context.MODE_PRIVATE)
        // Direction is encoded as 1 for enter and 0 for exit, matching the number saved after the
        // time.
        val direction = if (binding.enterRadio.isChecked) 1 else 0
        // Block window in minutes, 15 when unset.
        val resetTimeout = sharedPreferences.getLong("block_ent_time", 15)
        // Saved entry format: "<date time> <direction>"
        val savedEntry = entrancePrefs.getString(cardId, "").toString().split(" ")
        // Only a repeat in the same direction is blocked. The time part must be an ISO local
        // date-time with no space, because the entry is split on spaces.
        if (savedEntry.size > 1 && direction == savedEntry[1].toInt()) {
            // Example: an entry saved at time T with direction 1 and a 15 minute timeout blocks
            // enter reads until T plus 15 minutes; exit reads pass.
            val resetTime = LocalDateTime.parse(savedEntry[0]).plusMinutes(resetTimeout)
            if (LocalDateTime.now().isBefore(resetTime)) {
                // Shows the block notice for 1.5 seconds and switches the light mode off.
                blinkView(binding.notifyBlock, 1500L)
                MainActivity.switchLightMode(null)
                return true
            }
        }
        return false
    }

    /**
     * Switches the visible panel and the camera, timer and observer setup; "term_mode" navigates
     * away instead, and any unknown string gets the default layout.
     */
    internal fun applyMode(mode: String) {
        val isBlockerOn = sharedPreferences.getBoolean("blocker_sw", false)
        // When a blocker is connected, recognition and card modes do not start the sleep timer.
        val isBlockerConnected = isBlockerOn &&
            bleConnection?.state?.value == ConnectionState.Connected &&
            bleConnection is BlockerManager

        // Camera use stop
        if (mode != "recognition_mode") {
            // Every mode except recognition stops frame analysis, so leaving recognition mode
            // always halts the analyzer.
            MainActivity.cameraController.stopAnalysis()
        }

        when (mode) {
            "recognition_mode" -> {
                binding.startButton.visibility = View.GONE
                binding.cardAuthView.visibility = View.GONE
                binding.blockerView.visibility = View.GONE
                // The direction chooser is shown only while "block_dir_switch" is off.
                if (!sharedPreferences.getBoolean("block_dir_switch", false))
                    binding.blockDirView.visibility = View.VISIBLE
                binding.recognitionView.visibility = View.VISIBLE
                // Installs a fresh analyzer with new per-frame state on every entry to this mode.
                startCamera()
                if (!isBlockerConnected) {
                    sleepTimer.start()
                }
                // COMPATIBLE mode makes the preview use a TextureView.
                binding.cameraPreview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)
            }

            "blocker_mode" -> {
                binding.cardAuthView.visibility = View.GONE
                binding.blockDirView.visibility = View.GONE
                binding.recognitionView.visibility = View.GONE
                binding.startButton.visibility = View.GONE
                binding.blockerView.visibility = View.VISIBLE
                sleepTimer.cancel()
                termTimer.cancel()
                // The camera is released because blocker mode shows no preview.
                blockerActive = false
                scanController?.unbindAll()
            }

            "card_auth_mode" -> {
                binding.startButton.visibility = View.GONE
                binding.recognitionView.visibility = View.GONE
                binding.blockerView.visibility = View.GONE
                binding.cardAuthView.visibility = View.VISIBLE
                if (!sharedPreferences.getBoolean("block_dir_switch", false))
                    binding.blockDirView.visibility = View.VISIBLE
                // Focus goes to the reader field so a hardware card reader's keystrokes land
                // there.
                binding.cardIdReader.requestFocus()
                scanController?.unbindAll()

                // Observe card reader events
                MainActivity.stateLiveData.observe(viewLifecycleOwner) { stateValue ->
                    if (stateValue.isNotEmpty()) {
                        lookupEmployee(stateValue)
                    }
                }
                if (!isBlockerConnected) {
                    sleepTimer.start()
                }
            }

            "term_mode" -> {
                // Clears the shared scale reading before the term screen opens, so that screen
                // starts from an empty value.
                UsbScaleReader.sharedData.postValue("")
                findNavController().navigate(DrawableIds.termFragment)
            }

            else -> { // Default application
                binding.cardAuthView.visibility = View.GONE
                binding.blockDirView.visibility = View.GONE
                binding.recognitionView.visibility = View.GONE
                binding.blockerView.visibility = View.GONE
                binding.startButton.visibility = View.VISIBLE
                // The default layout shows only the start button and stops both timers and the
                // camera.
                sleepTimer.cancel()
                termTimer.cancel()
                scanController?.unbindAll()
            }
        }
    }

    // Packs the bitmap pixels as RGB bytes for the SDK
    private fun bitmapToFaceContext(bitmap: Bitmap): FaceContext? {
        // Packs each ARGB pixel into three RGB bytes and drops alpha; toByte keeps the low 8 bits.
        // Example: pixel 0xFF336699 gives 0x33, 0x66, 0x99.
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        // Three bytes per pixel; a 640x480 frame needs 921600 bytes.
        val bytes = ByteArray(width * height * 3)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            bytes[i * 3 + 0] = (pixel shr 16).toByte()
            bytes[i * 3 + 1] = (pixel shr 8).toByte()
            bytes[i * 3 + 2] = (pixel shr 0).toByte()
        }
        return SplashActivity.service.createContextFromFrame(
            bytes, width, height, FaceContext.Format.FORMAT_RGB, 0)
    }

    /**
     * Runs the template extractor on the given context in place and returns the same object, now
     * holding the template, or null on null input or a logged exception. The caller keeps
     * ownership and must dispose it.
     */
    internal fun extractTemplates(source: FaceContext?): FaceContext? {
        if (source == null) return null
        try {
            // Extraction runs inside SplashActivity.runSynchronized, like every other block call
            // in this class.
            return SplashActivity.runSynchronized {
                SplashActivity.extractorBlock.process(source)
                source
            }
        } catch (e: Exception) {
            Log.e("DDD1", "Extract Templates Home Frag", e)
        }
        return null
    }

    /**
     * Matches the single detected face against the template index and returns the employee from
     * onRecognized when the score beats the threshold, otherwise null. Called from an IO
     * coroutine, so UI writes switch to Main.
     */
    internal suspend fun recognizeFace(source: FaceContext?, confidence: Float): Employer? {
        if (source == null) return null
        try {
            // When photo face control is on, only a liveness value of exactly "REAL" goes on to
            // matching.
            if (settings.faceControlPhotoEnabled &&
                source["objects"][0]["liveness"]["value"].getString() != "REAL") {
                return null
            }
            val matchCtx = SplashActivity.service.createContext()
            try {
                matchCtx["template_index"].setDynamicTemplateIndex(SplashActivity.templateIndex)
                // Reads object 0 only; the analyzer calls this only when exactly one face was
                // found.
                matchCtx["queries"].setContextTemplate(source["objects"][0]["face_template"]["template"].getContextTemplate())

                SplashActivity.runSynchronized {
                    SplashActivity.matcherBlock.process(matchCtx)
                }

                val idx = matchCtx["results"][0]["index"].getLong().toInt()
                val dist = matchCtx["results"][0]["distance"].getDouble()
                // The matcher score is scaled to a percentage: 0.873 becomes 87.3 and shows as
                // "87.3%".
                val score = 100 * matchCtx["results"][0]["score"].getDouble()
                val uuid = matchCtx["results"][0]["uuid"].getString()

                withContext(Dispatchers.Main) {
                    binding.confidenceText.text = String.format("%.1f", score) + "%"
                }
                Log.i("DDD1", "Index: $idx distance: $dist score:$score uuid: $uuid")

                // Strictly greater: with the default threshold of 85, a score of 85.0 is rejected
                // and 87.3 is accepted.
                if (score > confidence) {
                    return employerViewModel.onRecognized(uuid)
                }
                return null
            } finally {
                // The match context is disposed on every path, including the early returns above.
                FaceContextDisposer.INSTANCE.dispose(matchCtx)
            }
        } catch (e: Exception) {
            // Any failure, including a missing object or result, logs and counts as no match.
            Log.e("DDD1", "Api recog error: ", e)
            return null
        }
    }

    // Camera init logic
    private fun startCamera() {
        // Everything declared below lives in the analyzer lambda's closure, so it persists across
        // frames until the next startCamera call replaces the analyzer.
        MainActivity.cameraController.startPreview(binding.cameraPreview.surfaceProvider)
        // Match threshold in percent, 85 when unset.
        val apiScore = sharedPreferences.getFloat("api_score", 85f)
        var correctMatches = 0
        var inCorrectMatches = 0
        var recognizing = false
        var passResult: MainActivity.PassResult? = null

        // Re-applies the recognition components held by SplashActivity
        SplashActivity.faceDetector = SplashActivity.faceDetector
        SplashActivity.faceDetector = SplashActivity.detectorBlock
        SplashActivity.faceFitter = SplashActivity.fitterBlock
        SplashActivity.livenessEstimator = SplashActivity.livenessBlock
        SplashActivity.templateIndex = SplashActivity.templateIndex
        SplashActivity.faceTemplateExtractor = SplashActivity.extractorBlock
        SplashActivity.matcherModule = SplashActivity.matcherBlock

        // Minimum face box side in pixels: the stored fraction times 1000, so the default 0.3
        // means 300 pixels.
        val faceDist = sharedPreferences.getFloat("face_dist", 0.3f) * 1000
        // Frames arriving within 300 ms of the last accepted one are dropped; at 30 fps that keeps
        // roughly one frame in ten.
        val frameIntervalMs = 300L
        var lastFaceFrameAt = 0L
        var previewBitmap: Bitmap? = null

        MainActivity.cameraController.setAnalyzer { imageProxy ->
            if (isAdded && view != null) {
                var bitmap: Bitmap? = null
                try {
                    val tStart = System.currentTimeMillis()
                    if (tStart - lastFaceFrameAt < frameIntervalMs) {
                        // The ImageProxy must be closed on every path, or CameraX stops delivering
                        // frames.
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    lastFaceFrameAt = tStart

                    val matrix = Matrix()
                    // Rotation is applied before mirroring, so the flip axis refers to the upright
                    // image.
                    matrix.postRotate(imageProxy.imageInfo.rotationDegrees.toFloat())
                    if (!sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                        matrix.postScale(-1f, 1f)
                    } else {
                        matrix.postScale(1f, -1f)
                    }
                    val frame = Bitmap.createBitmap(
                        imageProxy.toBitmap(), 0, 0, imageProxy.width, imageProxy.height, matrix, false)
                    bitmap = frame
                    // The overlay is a transparent bitmap the size of the frame; only the face box
                    // is drawn on it.
                    val overlay = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
                    val faceContext = bitmapToFaceContext(frame)

                    // While a sync runs, the progress view is shown and detection is skipped; the
                    // branch below then resets the match counters.
                    if (MainActivity.syncRunning) {
                        activity.runOnUiThread { showProgress() }
                    } else {
                        activity.runOnUiThread { hideProgress() }
                        SplashActivity.runSynchronized {
                            // Detection, fitting and liveness run in this order on the same
                            // context under SplashActivity's lock.
                            SplashActivity.detectorBlock.process(faceContext)
                            SplashActivity.fitterBlock.process(faceContext)
                            SplashActivity.livenessBlock.process(faceContext)
                        }
                    }

                    var jobStarted = false
                    if (faceContext != null && !MainActivity.syncRunning) {
                        val objects = faceContext["objects"]
                        // Exactly one face is required; zero or several faces reset passResult so
                        // no box colour carries over.
                        if (objects.size().toInt() == 1) {
                            val canvas = Canvas(overlay)
                            val bbox = objects[0]["bbox"]
                            val margin = 10f
                            // bbox holds normalized corners scaled to the overlay and shrunk by
                            // the margin. Example: [0.2, 0.1, 0.7, 0.6] on 720x1280 gives 154,
                            // 138, 494, 758, a 340 by 620 box.
                            val rect = RectF(
                                bbox[0].getDouble().toFloat() * overlay.width + margin,
                                bbox[1].getDouble().toFloat() * overlay.height + margin,
                                bbox[2].getDouble().toFloat() * overlay.width - margin,
                                bbox[3].getDouble().toFloat() * overlay.height - margin)
                            // A face at least 150 pixels on each side starts the white Passing
                            // state, but only from null, so a result already shown is not
                            // overwritten.
                            if (rect.width() >= 150f && rect.height() >= 150f && passResult == null) {
                                passResult = MainActivity.PassResult.Passing
                            }
                            // Boxes smaller than faceDist are neither drawn nor matched.
                            if (rect.width() >= faceDist && rect.height() >= faceDist) {
                                val paint = Paint().apply {
                                    color = when (passResult) {
                                        null -> Color.TRANSPARENT
                                        MainActivity.PassResult.Passing -> Color.WHITE
                                        MainActivity.PassResult.NotPassed -> Color.RED
                                        MainActivity.PassResult.Passed -> Color.GREEN
                                    }
                                    style = Paint.Style.STROKE
                                    strokeWidth = 8f
                                }
                                // The large corner radius turns the rectangle into a rounded pill
                                // or oval outline.
                                canvas.drawRoundRect(rect, 1000f, 1000f, paint)
                                // Only one recognition job runs at a time; frames arriving during
                                // a job are only drawn.
                                if (!recognizing) {
                                    recognizing = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        try {
                                            // Template extraction and matching run off the camera
                                            // thread; a match feeds onEmployerFound directly.
                                            val employer = recognizeFace(extractTemplates(faceContext), apiScore)
                                            if (employer != null) {
                                                correctMatches++
                                                passResult = MainActivity.PassResult.Passed
                                                onEmployerFound(employer)
                                            } else {
                                                inCorrectMatches++
                                                passResult = MainActivity.PassResult.NotPassed
                                            }
                                        } finally {
                                            // The job disposes the face context and recycles the
                                            // frame itself, then allows the next job.
                                            FaceContextDisposer.INSTANCE.dispose(faceContext)
                                            if (!frame.isRecycled) frame.recycle()
                                            recognizing = false
                                        }
                                    }
                                    // The recognition job now owns the frame and the face context
                                    bitmap = null
                                    // Tells the code below not to dispose the context the job now
                                    // owns.
                                    jobStarted = true
                                }
                            }
                        } else {
                            passResult = null
                        }
                    } else {
                        // Reached when no context was built or a sync is running; counters and the
                        // job flag reset.
                        inCorrectMatches = 0
                        correctMatches = 0
                        recognizing = false
                    }

                    if (!jobStarted) {
                        // Without a started job, this frame's face context is disposed here.
                        FaceContextDisposer.INSTANCE.dispose(faceContext)
                    }
                    imageProxy.close()
                    if (view != null) {
                        // The overlay is swapped on Main, and the old one is recycled only after
                        // the ImageView has the new one, so it never draws a recycled bitmap.
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            val previous = previewBitmap
                            previewBitmap = overlay
                            binding.faceOverlay.setImageBitmap(overlay)
                            if (previous != null && !previous.isRecycled) previous.recycle()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DDD1", "Home Frag Start Camera", e)
                    // Clearing the flag lets a later frame start a new job after a failure.
                    recognizing = false
                } finally {
                    // Recycles the frame unless a recognition job took ownership of it.
                    bitmap?.let { if (!it.isRecycled) it.recycle() }
                }
            } else {
                imageProxy.close()
            }
        }
    }

    private fun showProgress() {
        binding.progressView.visibility = View.VISIBLE
    }

    internal fun hideProgress() {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        binding.progressView.visibility = View.INVISIBLE
    }

    // Event setup
    private fun setEnterDirection(view: View) {
        // The saved direction restores the radio in onResume and feeds isEntranceBlocked through
        // the checked radio.
        sharedPreferences.edit().putString("skud_dir", "enter").apply()
    }

    private fun setExitDirection(view: View) {
        sharedPreferences.edit().putString("skud_dir", "exit").apply()
    }

    private fun onStartClicked(view: View) {
        val connectionState = bleConnection?.state?.value
        // Without a connected device, the message names the blocker when the blocker switch is on,
        // otherwise the device.
        if (connectionState != ConnectionState.Connected) {
            val msg = if (sharedPreferences.getBoolean("blocker_sw", false))
                getString(StyleIds.blocker_not_connected) else getString(StyleIds.device_not_connected)
            MainActivity.snackBarManager.showMessage(msg, android.R.drawable.ic_dialog_alert)
            return
        }
        // The paid-function check runs only after the connection check passes.
        if (!PaidFunViewModel.isActive()) {
            MainActivity.snackBarManager.showMessage(getString(StyleIds.paid_function_inactive), android.R.drawable.ic_dialog_alert)
            return
        }
        // Start device flow directly
        bleConnection?.startTest()
    }

    private fun onConnectClicked(view: View) {
        // Calls startTest with no connection or paid check; a null device does nothing.
        bleConnection?.startTest()
    }

    internal fun updateConnectionState(state: ConnectionState?) {
        // The reader field is focusable only while connected, so card input is taken only then; a
        // null state counts as disconnected.
        if (state == ConnectionState.Connected) {
            binding.statusText.setText(StyleIds.device_connected)
            binding.cardIdReader.isFocusable = true
            binding.cardIdReader.requestFocus()
        } else {
            binding.statusText.setText(StyleIds.device_not_connected)
            binding.cardIdReader.isFocusable = false
        }
    }

    private fun lookupEmployee(cardId: String) {
        // Each call adds another observer on the lookup result, tied to the view lifecycle.
        employerViewModel.lookup(cardId).observe(viewLifecycleOwner) { employer ->
            if (employer != null) {
                if (!PaidFunViewModel.isActive()) {
                    MainActivity.snackBarManager.showMessage(
                        getString(StyleIds.paid_function_inactive), android.R.drawable.ic_dialog_alert)
                } else {
                    sleepTimer.cancel()
                    employerViewModel.setEmployer(MutableLiveData(employer))
                    // An employee needing a temperature test goes to the term screen when the USB
                    // scale is present; otherwise the device test starts once until onPause clears
                    // testStarted.
                    if (UsbScaleReader.isDevicePresent(context) && employer.isTempTest) {
                        applyMode("term_mode")
                    } else if (!testStarted) {
                        testStarted = true
                        bleConnection?.startTest()
                    }
                }
            } else {
                // A null lookup result shows the not-found message and changes no state.
                MainActivity.snackBarManager.showMessage(
                    getString(StyleIds.employer_not_found),
                    DrawableRes.ic_error)
            }
        }
    }

    /**
     * Runs on the recognition job's IO thread. The entrance-block check happens there, and mode
     * changes and the test start are posted to the UI thread.
     */
    internal fun onEmployerFound(employer: Employer?) {
        employer?.let { emp ->
            if (!isEntranceBlocked(emp.cardId)) {
                if (!PaidFunViewModel.isActive()) {
                    MainActivity.snackBarManager.showMessage(
                        getString(StyleIds.paid_function_inactive), android.R.drawable.ic_dialog_alert)
                } else {
                    sleepTimer.cancel()
                    employerViewModel.setEmployer(MutableLiveData(emp))
                    activity.runOnUiThread {
                        Log.d("DDD1", "Is connected: ${UsbScaleReader.isDevicePresent(context)} Is need term: ${emp.isTempTest}")
                        if (UsbScaleReader.isDevicePresent(context) && emp.isTempTest) {
                            applyMode("term_mode")
                        } else {
                            Log.d(logTag, "Is test started: $testStarted")
                            // Unlike lookupEmployee, this path starts a test even when testStarted
                            // is already true.
                            testStarted = true
                            Log.d(logTag, "Entered to test start")
                            bleConnection?.startTest()
                        }
                    }
                }
            }
        }
    }

    // Initial start for fragment
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTouchAnimation(binding.startButton)
        // The start button takes no focus, leaving it for the card reader field.
        binding.startButton.isFocusable = false

        // Captures the connect button's default text colour for later use.
        defaultTextColor = binding.connectButton.textColors.defaultColor
        focusLocked = false
        viewModel.resetAnalyze()
        Log.i(logTag, "Entered to Home Frag")
        val navController = findNavController()

        // Sleep timer
        val sleepTime = sharedPreferences.getLong("sleep_time", 5) * 1000 * 60
        sleepTimer = SleepTimer(sleepTime, navController, this)

        val isBlockerOn = sharedPreferences.getBoolean("blocker_sw", false)
        // Ten one-second ticks; onFinish returns the screen to default mode.
        termTimer = object : CountDownTimer(10000L, 1000L) {
            override fun onFinish() {
                mainScope.launch {
                    applyMode("default")
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                mainScope.launch {
                    Log.d("DDD1", "Term timer: ${millisUntilFinished / 1000}")
                }
                // Keeps counting only while the home screen is shown
                if (navController.currentDestination?.id != DrawableIds.homeFragment) {
                    termTimer.cancel()
                }
            }
        }

        // These flags keep repeated state emissions from re-applying modes. Example: Connected,
        // Connected, Disconnected, Disconnected applies a connected mode once and default once.
        var connectHandled = false
        var lostHandled = false
        // For the second blocker model, blocker mode is applied after a one second delay, and only
        // if home is still the current destination.
        if (isBlockerOn && BlockerManager.isSecondModel) {
            object : CountDownTimer(1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    if (navController.currentDestination?.id == DrawableIds.homeFragment) {
                        applyMode("blocker_mode")
                    }
                }
            }.start()
        }

        // Every emitted device replaces bleConnection and gets its own state observer.
        bleViewModel.connection.observe(viewLifecycleOwner) { device ->
            bleConnection = device
            device.state.observe(viewLifecycleOwner) { connState ->
                updateConnectionState(connState)
                if (connState == ConnectionState.Connected) {
                    lostHandled = false
                    if (!connectHandled) {
                        connectHandled = true
                        // On connect, recognition is preferred over card auth; with neither
                        // enabled the current mode stays.
                        if (sharedPreferences.getBoolean("recognition_switch", false) &&
                            paidFunViewModel.recognitionAccess().value == true) {
                            applyMode("recognition_mode")
                        } else if (sharedPreferences.getBoolean("change_mode_switch", false) &&
                            paidFunViewModel.cardAuthAccess().value == true) {
                            applyMode("card_auth_mode")
                        }
                    }
                } else if (!lostHandled) {
                    lostHandled = true
                    connectHandled = false
                    // The first non-connected state after a connect, or the first state received
                    // if it is not connected, drops to default mode.
                    applyMode("default")
                }
            }
        }

        // Repeats the COMPATIBLE setting in case no mode has set it yet.
        binding.cameraPreview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)

        binding.cardIdReader.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: Editable?) {
                // A card id is taken only when the field holds exactly 10 characters.
                if (text == null || text.length != 10) return
                val cardId = text.toString().substringBefore('\n')
                lookupEmployee(cardId)
                // Clearing the field triggers this watcher again with length 0, which returns at
                // the length check.
                text.clear()
            }
        })

        binding.enterRadio.setOnClickListener { setEnterDirection(it) }
        binding.exitRadio.setOnClickListener { setExitDirection(it) }
        binding.startButton.setOnClickListener { onStartClicked(it) }
        binding.connectButton.setOnClickListener { onConnectClicked(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade-through transitions are used both entering and returning to this screen.
        enterTransition = MaterialFadeThrough()
        returnTransition = MaterialFadeThrough()
        // Cached here because onCreateView already needs context for AppSettings.
        context = requireContext()
        activity = requireActivity()
    }

    // Helpers UI effects
    private fun handleTouchAnimation(view: View, event: MotionEvent): Boolean {
        // Shrinks the view to 80% over 100 ms on press and restores full size on release.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                AnimatorSet().apply {
                    duration = 100
                    playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 0.8f),
                        ObjectAnimator.ofFloat(view, "scaleY", 0.8f)
                    )
                    start()
                }
            }
            MotionEvent.ACTION_UP -> {
                AnimatorSet().apply {
                    duration = 100
                    playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 1f)
                    )
                    start()
                }
            }
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false
    }

    private fun setTouchAnimation(view: View) {
        view.setOnTouchListener { v, event -> handleTouchAnimation(v, event) }
    }
}
