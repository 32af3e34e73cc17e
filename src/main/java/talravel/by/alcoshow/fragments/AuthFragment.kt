/*
 * Runs the authorization screen. It picks one of card, face recognition or no-auth mode from the
 * settings and paid features, then sends camera frames through face detection, template extraction
 * and matching, or takes a card id typed by a reader. A matched employee, by uuid or card id,
 * becomes the current employer, and a test is started on the connected BLE device with timed
 * retries. Frame handling, the recognition coroutine and the UI share recognitionState,
 * successCount/failCount, overlayDrawn and overlayVisible, which gate recognition and the light
 * mode. onCreate captures context and activity, onCreateView builds the binding, view models and
 * settings, and onViewCreated wires timers, listeners and observers. onResume restarts the camera;
 * onPause and onDestroyView stop analysis.
 */
package talravel.by.alcoshow.fragments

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
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.camera.core.ImageProxy
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import auth.AuthMode
import app.bluetooth.BleListenerRegistry
import app.bluetooth.Device
import app.bluetooth.AlcoTesterBleClient as MM250Manager
import com.vdt.face_recognition.sdk.Context as SdkContext
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.core.AppSettings
import app.res.DrawableIds
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef
import app.core.CaptureState
import app.core.FaceContextDisposer
import core.hasFlag
import app.ui.binding.CameraBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import viewmodels.BleViewModel
import viewmodels.CameraViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import com.google.android.material.transition.MaterialFadeThrough
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class AuthFragment : Fragment() {

    /**
     * Filled in onCreate, which runs before onCreateView passes it to AppSettings. Reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity
    /**
     * Guard for uploadBitmap. It is set and cleared on the main dispatcher, and a call that
     * arrives while it is true drops its bitmap.
     */
    private var photoSaving = false
    private val tag: String = "NewHomeFragment"
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Not bound to the view lifecycle, so coroutines started here (notifications, photo upload,
     * error block, navigation) are not cancelled by onDestroyView.
     */
    private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Assigned in onViewCreated and passed to BleListenerRegistry. onDestroyView removes this same
     * instance, so it must not be replaced in between.
     */
    private lateinit var bleOnReadListener: (ByteArray) -> Unit
    private val cameraViewModel: CameraViewModel by activityViewModels()
    private lateinit var settings: AppSettings
    /**
     * Holds the timer already started in onViewCreated. A card or recognition login cancels it,
     * and fadeOutOverlay starts it again from its full duration.
     */
    private lateinit var sleepTimer: CountDownTimer
    /**
     * One-shot request to save the next camera frame. The action button and a card login set it,
     * and onFrameAvailable clears it after the upload.
     */
    private var captureNextFrame = false
    private lateinit var bleViewModel: BleViewModel
    /**
     * Set to 1 in onCreateView when the preview is mirrored in terminal mode.
     */
    private var mirrorApplied = 0
    private lateinit var employerViewModel: EmployerViewModel
    /**
     * True while the idle overlay is shown. While it is true, frames are not recognized,
     * canRecognize is false, the BLE listener does not navigate and IdleTimer.onFinish does
     * nothing.
     */
    private var overlayVisible: Boolean = false
    /**
     * Tracks whether animateOverlay has shown the error block, so repeated show or hide requests
     * from every frame do not restart the animation.
     */
    private var isRecognitionPending = false
    /**
     * Latest device from bleViewModel.device, or null when there is none. While it is null,
     * launchRecognitionLoop returns without starting a test.
     */
    private var currentCard: Device? = null
    private lateinit var paidFunViewModel: PaidFunViewModel
    private lateinit var binding: CameraBinding
    private lateinit var navController: NavController
    private val alertIcon = android.R.drawable.ic_dialog_alert
    /**
     * Count of startTest attempts in the current recognition loop. It goes back to 0 on success,
     * after the attempts run out, and in onCreateView.
     */
    private var retryCount = 0

    /**
     * Maps recognitionState to the light mode, but only while canRecognize holds; otherwise the
     * light is switched off. Passed and null both fall to the else branch, so only NotPassed and
     * Passing light it.
     */
    private fun updateRecognitionState() {
        if (!canRecognize()) {
            MainActivity.switchLightMode(null)
            return
        }

        when (recognitionState) {
            MainActivity.PassResult.NotPassed ->
                MainActivity.switchLightMode(MainActivity.PassResult.NotPassed)

            MainActivity.PassResult.Passing ->
                MainActivity.switchLightMode(MainActivity.PassResult.Passing)

            else ->
                MainActivity.switchLightMode(null)
        }
    }

    /**
     * Each call adds a new observer on the employer LiveData for the view lifecycle owner. An
     * unknown card shows an error snackbar, and an unpaid function shows a warning. Otherwise the
     * sleep timer stops, the employer is stored, the next frame is flagged for saving and the BLE
     * test loop starts. This path does not consult isAlreadyAuthorized.
     */
    private fun loginByCardId(id: String) {
        employerViewModel.employerByCard(id).observe(viewLifecycleOwner) { employer ->
            if (employer != null) {
                if (!PaidFunViewModel.isPaid()) {
                    MainActivity.snackBarManager.show(getString(R.string.function_not_paid), android.R.drawable.ic_dialog_alert)
                } else {
                    sleepTimer.cancel()
                    employerViewModel.setCurrentEmployer(MutableLiveData(employer))
                    captureNextFrame = true
                    launchRecognitionLoop()
                }
            } else {
                MainActivity.snackBarManager.show(getString(R.string.employee_not_found), R.drawable.ic_error)
            }
        }
    }


    /**
     * Called from the IO coroutine in processFrame, so navigation checks and the test loop are
     * moved to the UI thread. An employer without a card id, or one blocked by isAlreadyAuthorized
     * for this direction, stops here. The loop starts only if the view still exists and the auth
     * destination is current.
     */
    private fun onEmployerLoaded(employer: Employer?) {
        MainActivity.switchLightMode(null)
        if (employer?.cardId == null || isAlreadyAuthorized(employer.cardId)) return
        if (!PaidFunViewModel.isPaid()) {
            MainActivity.snackBarManager.show(getString(R.string.function_not_paid), android.R.drawable.ic_dialog_alert)
        } else {
            sleepTimer.cancel()
            employerViewModel.setCurrentEmployer(MutableLiveData(employer))
            activity.runOnUiThread {
                if (view != null && navController.currentDestination?.id == DrawableIds.destinationAuth) {
                    launchRecognitionLoop()
                }
            }
        }
    }

    /**
     * Every panel is hidden first so that exactly one is shown per mode. The direction toggle
     * appears only in CARD and RECOG modes, and only when blockDirEnabled is off.
     */
    private fun applyMode(mode: AuthMode) {
        Log.i("DDD1", "MODE: $mode")
        binding.cardAuthCard.visibility = View.GONE
        binding.noAuthCard.visibility = View.GONE
        binding.recognitionLayout.visibility = View.GONE
        binding.directionToggle.visibility = View.GONE
        if (mode != AuthMode.EMPTY && mode != AuthMode.NO_AUTH) {
            if (!settings.blockDirEnabled) showWithScale(binding.directionToggle)
        }
        when (mode) {
            AuthMode.CARD -> {
                showWithScale(binding.cardAuthCard)
                // Adds a card-id observer each time CARD mode is applied; onResume removes them.
                // An empty id is ignored, and a null value throws at the !! operator.
                MainActivity.stateLiveData.observe(viewLifecycleOwner) { cardId ->
                    if (cardId!!.isNotEmpty()) loginByCardId(cardId)
                }
            }
            AuthMode.RECOG -> showWithScale(binding.recognitionLayout)
            AuthMode.NO_AUTH -> showWithScale(binding.noAuthCard)
            else -> showWithScale(binding.noAuthCard)
        }
    }

    /**
     * Packs the bitmap's ARGB ints into 3 bytes per pixel for the SDK, dropping alpha. toByte
     * keeps the low 8 bits, so shifting by 16, 8 and 0 yields red, green and blue. For example,
     * 0xFF112233 becomes 0x11, 0x22, 0x33, and a 480×640 frame needs 921,600 bytes.
     */
    private fun createFaceContext(bitmap: Bitmap): SdkContext {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        val rgb = ByteArray(w * h * 3)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        for (i in pixels.indices) {
            val c = pixels[i]
            rgb[i * 3 + 0] = (c shr 16).toByte()
            rgb[i * 3 + 1] = (c shr 8).toByte()
            rgb[i * 3 + 2] = (c shr 0).toByte()
        }

        return SplashActivity.service.createContextFromFrame(rgb, w, h, SdkContext.Format.FORMAT_RGB, 0)
    }

    /**
     * Runs SdkInitializer under SplashActivity.runSynchronized, which fills the same context and
     * returns it. Any exception is logged and turned into null, which recognizeEmployer treats as
     * no match.
     */
    private fun extractTemplate(ctx: SdkContext?): SdkContext? {
        if (ctx == null) return null
        return try {
            SplashActivity.runSynchronized(SdkInitializer(ctx))
        } catch (e: Exception) {
            Log.e("DDD1", "Extract Templates Home Frag", e)
            null
        }
    }


    /**
     * The order sets the priority: CARD wins over RECOG, and RECOG over NO_AUTH. For example, with
     * card and recognition both enabled and available, the result is CARD. The == true tests treat
     * a null setting or LiveData value as off. NO_AUTH also needs card auth to be available.
     */
    private fun detectAuthMode(): AuthMode {
        return when {
            settings.changeModeEnabled2 == true && paidFunViewModel.cardAuthAvailable.value == true ->
                AuthMode.CARD

            settings.recognitionEnabled2 == true && paidFunViewModel.recognitionAvailable.value == true ->
                AuthMode.RECOG

            settings.noAuthEnabled2 == true && paidFunViewModel.cardAuthAvailable.value == true ->
                AuthMode.NO_AUTH

            else ->
                AuthMode.EMPTY
        }
    }

    /**
     * Only acts on a visible view. After it clears overlayVisible, frames are recognized again,
     * the controls fade back in and the sleep countdown restarts from full length.
     */
    private fun fadeOutOverlay(view: View) {
        if (view.visibility == View.VISIBLE) {
            overlayVisible = false
            view.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction { hideView(view) }
                .start()
            binding.controlsLayout.animate()
                .alpha(1f)
                .setDuration(150)
                .start()
            sleepTimer.start()
        }
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Only a visible view is shrunk to zero scale and then set to GONE, so calls from every frame
     * while the sync card is already hidden are no-ops.
     */
    private fun shrinkAndHide(view: View) {
        if (view.visibility == View.VISIBLE) view.animate().scaleY(0f).scaleX(0f)
            .withEndAction { hideAfterShrink(view) }
    }

    private fun hideAfterShrink(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Null means no usable face in the last frame. It is written by the analyzer thread and the IO
     * recognition coroutine, and read on the main thread by updateRecognitionState and when
     * picking the box color.
     */
    private var recognitionState: MainActivity.PassResult? = null

    /**
     * Recognition lights are allowed only on the auth destination, with the idle overlay hidden
     * and in RECOG mode. The card must also be absent or not in a test state. For example, a card
     * whose testState is Blow makes isCardStateValid true, so this returns false.
     */
    private fun canRecognize(): Boolean {
        if (navController.currentDestination?.id != DrawableIds.destinationAuth) return false
        if (overlayVisible) return false
        if (detectAuthMode() != AuthMode.RECOG) return false
        val s = currentCard
        return s == null || !isCardStateValid(s)
    }

    /**
     * The "entrance" preferences store, per card id, a "<ISO date-time> <direction>" entry, where
     * direction 1 means the enter button is checked. The login is blocked only for the same
     * direction before the saved time plus blockEntranceTime minutes. For example, with 5 minutes,
     * a repeat at +3 min is blocked and at +6 min is allowed. A missing entry splits to one
     * element and passes.
     */
    private fun isAlreadyAuthorized(cardId: String?): Boolean {
        if (cardId.isNullOrEmpty()) return false
        val prefs = context.getSharedPreferences("entrance", Context.MODE_PRIVATE)
        val direction = if (binding.secondaryButton.isChecked) 1 else 0
        val blockMinutes = settings.blockEntranceTime
        val saved = prefs.getString(cardId, "").toString().split(" ")
        if (saved.size > 1 && direction == saved[1].toInt()) {
            val lastTime = LocalDateTime.parse(saved[0]).plusMinutes(blockMinutes)
            if (LocalDateTime.now().isBefore(lastTime)) {
                showNotification(binding.notifyBlock, 1500, "Вы уже авторизовались в этом направлении", R.drawable.ic_error)
                updateRecognitionState()
                return true
            }
        }
        return false
    }

    /**
     * Off the auth screen this returns true, which makes canRecognize false and stops the retry
     * loop early. A null state counts as idle. The listed states are the ones treated as a test
     * already under way or done.
     */
    private fun isCardStateValid(card: Device): Boolean {
        if (navController.currentDestination?.id != DrawableIds.destinationAuth) return true
        val state = card.testState.value ?: return false
        return state == CaptureState.Wait || state == CaptureState.Blow ||
                state == CaptureState.InProgress || state == CaptureState.Finish ||
                state == CaptureState.Result
    }

    /**
     * Results of the recognition coroutine. Three failures mark NotPassed and one success marks
     * Passed; both counters reset when either limit is hit.
     */
    private var successCount = 0
    private var failCount = 0

    /**
     * Called before restarting the camera and from onDestroyView, so a new session starts without
     * a running-recognition flag or stale counters.
     */
    private fun resetState() {
        overlayDrawn = false
        recognitionState = null
        successCount = 0
        failCount = 0
    }

    private fun resetAndRestart() {
        resetState()
        startCamera()
    }

    /**
     * True while a recognition coroutine runs; processFrame starts a new one only when it is
     * false. The coroutine's finally block clears it, and so does the frame error path.
     */
    private var overlayDrawn = false

    /**
     * Refreshes two date and two time labels once per second on a scope of its own, separate from
     * uiScope and the view lifecycle.
     */
    private fun startClock() {
        val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                binding.textView.text = dateFormat.format(LocalDateTime.now())
                binding.closeTextView.text = timeFormat.format(LocalDateTime.now())
                binding.statusTextView.text = dateFormat.format(LocalDateTime.now())
                binding.captionTextView.text = timeFormat.format(LocalDateTime.now())
                delay(1000L)
            }
        }
    }

    /**
     * Runs only if the overlay is hidden. Setting overlayVisible stops frame recognition until
     * fadeOutOverlay. Each dot blinks between 0.3 and 1 alpha forever, with starts staggered by
     * 150 ms, so the first three children begin at 0, 150 and 300 ms.
     */
    private fun showBreathAnimation(view: View) {
        if (view.visibility != View.VISIBLE) {
            overlayVisible = true
            MainActivity.switchLightMode(null)
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(600).start()
            binding.controlsLayout.animate().alpha(0f).setDuration(600).start()
            binding.breathIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.breath))
            val container : LinearLayout = binding.breathDots
            var delay = 0L
            for (child in container.children) {
                val animator = ObjectAnimator.ofFloat(child, "alpha", 0.3f, 1f)
                animator.duration = 800
                animator.startDelay = delay
                animator.repeatMode = ObjectAnimator.REVERSE
                animator.repeatCount = ObjectAnimator.INFINITE
                animator.start()
                delay += 150L
            }
        }
    }

    /**
     * Pops the view to 1.1 and back to 1.0, holds for timeout ms, then shrinks it and sets it to
     * GONE. The label and thumbnail are always the shared labelTextView and thumbnailImageView,
     * whichever view is passed. isAlreadyAuthorized uses 1500 ms and showSyncHint uses 3000 ms.
     */
    private fun showNotification(view: View, timeout: Long, text: CharSequence, endRes: Int) {
        uiScope.launch {
            binding.labelTextView.text = text
            binding.thumbnailImageView.setImageResource(endRes)
            view.scaleX = 0f
            view.scaleY = 0f
            view.visibility = View.VISIBLE
            view.animate().scaleX(1.1f).scaleY(1.1f).withEndAction {
                view.animate().scaleX(1.0f).scaleY(1.0f).start()
            }.start()
            delay(timeout)
            view.animate().scaleX(0.001f).scaleY(0.001f).withEndAction {
                view.visibility = View.GONE
            }.start()
        }
    }

    /**
     * The message depends on blockerEnabled; both variants stay up for 3 seconds with the alert
     * icon.
     */
    private fun showSyncHint() {
        val view = binding.notifyBlock
        if (settings.blockerEnabled) showNotification(
            view,
            3000L,
            getString(R.string.device_not_ready_blocker),
            alertIcon
        )
        else showNotification(view, 3000L, getString(R.string.device_not_ready), alertIcon)
    }

    /**
     * Does nothing if the view is already visible, so the analyzer can call it on every frame
     * without restarting the pop-in.
     */
    private fun showWithScale(view: View) {
        if (view.visibility != View.VISIBLE) {
            view.scaleX = 0f
            view.scaleY = 0f
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().scaleX(1.05f).scaleY(1.05f).alpha(1f).withEndAction {
                view.animate().scaleX(1f).scaleY(1f).start()
            }.start()
        }
    }

    /**
     * Binds the preview surface and routes every analyzed frame to onFrameAvailable. It runs again
     * on each onResume, while onPause and onDestroyView call stopAnalysis.
     */
    private fun startCamera() {
        val camera = MainActivity.cameraController
        camera.attachPreview(binding.previewView.surfaceProvider)
        MainActivity.cameraController.setAnalyzer { imageProxy ->
            onFrameAvailable(imageProxy)
        }
    }

    /**
     * Every path must close the ImageProxy, either here or in processFrame, because CameraX
     * delivers no further frames to the analyzer until the current one is closed.
     */
    private fun onFrameAvailable(image: ImageProxy) {

        if (!isAdded || view == null) {
            image.close()
            return
        }

        // Rotation comes first so the mirror flips the upright image. The flip axis follows
        // verticalMirrorEnabled, the same setting that picks the preview flip in onCreateView.
        val matrix = Matrix()
        matrix.postRotate(image.imageInfo.rotationDegrees.toFloat())

        if (settings.verticalMirrorEnabled) {
            matrix.postScale(1f, -1f)
        } else {
            matrix.postScale(-1f, 1f)
        }

        // The source rectangle is the unrotated size, and the matrix produces the upright output.
        // For example, a 640×480 frame with rotationDegrees 90 becomes a 480×640 bitmap.
        val bitmapSrc = Bitmap.createBitmap(
            image.toBitmap(),
            0,
            0,
            image.width,
            image.height,
            matrix,
            false
        )

        // A frame is saved only when none has been stored yet, so a repeated request after the
        // first photo is dropped.
        if (captureNextFrame && cameraViewModel.photos.isEmpty()) {
            uploadBitmap(bitmapSrc)
            captureNextFrame = false
        }

        // Frames are recognized only in RECOG mode with the idle overlay hidden; otherwise the
        // image is closed at once.
        if (detectAuthMode() == AuthMode.RECOG && !overlayVisible) {
            processFrame(bitmapSrc, image)
        } else {
            image.close()
        }
    }

    /**
     * Detects faces in one frame, draws the face box on a transparent overlay and, when no match
     * is running, starts one. Closing the image and disposing the face context are handled here
     * unless the context was handed to the coroutine.
     */
    private fun processFrame(bitmapSrc : Bitmap, image : ImageProxy) {

        if (!isAdded || view == null) {
            image.close()
            return
        }

        var faceContext: SdkContext? = null
        // set once the recognition coroutine owns the face context and disposes it itself
        var contextHandedOff = false

        try {

            // Captured before the coroutine starts. recognizeEmployer compares it with the match
            // score scaled to 0–100.
            val faceConfidence = settings.apiScore
            // The face box must be at least this many pixels wide and high. For example, faceDist
            // = 0.2 requires a 200 × 200 px box.
            val bboxSize = settings.faceDist * 1000
            // Transparent overlay the same size as the frame. Only the face box is drawn on it,
            // and it replaces imageView's bitmap on every processed frame.
            val overlayBmp = Bitmap.createBitmap(bitmapSrc.width, bitmapSrc.height, Bitmap.Config.ARGB_8888)

            faceContext = createFaceContext(bitmapSrc)

            // While a sync runs, detection is skipped, the sync card is shown and the state is
            // cleared. runSynchronized keeps SDK calls from this thread and the IO coroutine from
            // overlapping.
            if (!MainActivity.isSyncRunning) {

                activity.runOnUiThread {
                    shrinkAndHide(binding.syncCard)
                }

                SplashActivity.runSynchronized { SplashActivity.faceDetector.process(faceContext) }

            } else {
                recognitionState = null
                activity.runOnUiThread {
                    showWithScale(binding.syncCard)
                }
            }

            val ctx = faceContext

            if (ctx == null || MainActivity.isSyncRunning) {

                recognitionState = null
                failCount = 0
                successCount = 0
                overlayDrawn = false

            } else {

                // Exactly one detected face is required. More than one shows the error block, and
                // none just clears the state, leaving the error block as it was.
                val objects = ctx["objects"]

                if (objects.size().toInt() != 1) {
                    if (objects.size().toInt() > 1) {
                        showErrorBlock(binding.errorBlock, true)
                    }
                    recognitionState = null
                } else {
                    showErrorBlock(binding.errorBlock, false)
                    val canvas = Canvas(overlayBmp)
                    val bbox = objects[0]["bbox"]
                    val padding = 10f
                    // bbox values are fractions of the frame. For example, [0.25, 0.2, 0.75, 0.8]
                    // on 480×640 gives left 120+10, top 128+10, right 360-10 and bottom 512-10.
                    // That is a 220×364 box, which passes a faceDist of 0.2 (200 px).
                    val left = bbox[0].double.toFloat() * overlayBmp.width
                    val top = bbox[1].double.toFloat() * overlayBmp.height + padding
                    val right = bbox[2].double.toFloat() * overlayBmp.width - padding
                    val bottom = bbox[3].double.toFloat() * overlayBmp.height - padding
                    val faceBox = RectF(left + padding, top, right, bottom)

                    if (faceBox.width() >= bboxSize && faceBox.height() >= bboxSize) {
                        // Passing is set only from null or Passing, so a red or green result keeps
                        // its color while the coroutine holds it during its delay.
                        if (recognitionState != MainActivity.PassResult.NotPassed &&
                            recognitionState != MainActivity.PassResult.Passed
                        )
                            recognitionState = MainActivity.PassResult.Passing

                        val paint = Paint().apply {
                            color = when (recognitionState) {
                                MainActivity.PassResult.Passing -> Color.WHITE
                                MainActivity.PassResult.NotPassed -> Color.RED
                                MainActivity.PassResult.Passed -> Color.GREEN
                                null -> Color.TRANSPARENT
                            }
                            style = Paint.Style.STROKE
                            strokeWidth = 8f
                        }
                        // A corner radius of 1000 is larger than any box side, so the outline is
                        // drawn with fully rounded ends.
                        canvas.drawRoundRect(faceBox, 1000f, 1000f, paint)

                        // Only one match runs at a time. Later frames still draw the box, but they
                        // dispose their own contexts until the coroutine's finally clears
                        // overlayDrawn.
                        if (!overlayDrawn) {
                            overlayDrawn = true
                            contextHandedOff = true
                            // Uses the fragment's lifecycleScope on IO. From here this coroutine
                            // owns ctx, and bitmapSrc may be uploaded after the frame is closed.
                            lifecycleScope.launch(Dispatchers.IO) {
                                try {
                                    val employer = recognizeEmployer(extractTemplate(ctx), faceConfidence)
                                    // Trace: two misses leave Passing. A third miss resets the
                                    // counters, shows NotPassed and holds 1 s so no new match
                                    // starts. The first hit saves the frame, hands the employer to
                                    // onEmployerLoaded and holds Passed for 2 s.
                                    if (employer != null) successCount++ else failCount++
                                    if (failCount == 3) {
                                        Log.i("DDD1", "Can't recognize")
                                        successCount = 0
                                        failCount = 0
                                        recognitionState = MainActivity.PassResult.NotPassed
                                        delay(1000L)
                                    } else {
                                        recognitionState = MainActivity.PassResult.Passing
                                    }
                                    if (successCount == 1) {
                                        Log.i("DDD1", "Employee authorized: ${employer?.name}")
                                        successCount = 0
                                        failCount = 0
                                        recognitionState = MainActivity.PassResult.Passed
                                        uploadBitmap(bitmapSrc)
                                        onEmployerLoaded(employer)
                                        delay(2000L)
                                    } else {
                                        recognitionState = MainActivity.PassResult.Passing
                                    }
                                } finally {
                                    // Runs on success, failure or cancellation, so the face
                                    // context is disposed once and the next frame may start a new
                                    // match.
                                    FaceContextDisposer.INSTANCE.dispose(ctx)
                                    overlayDrawn = false
                                }
                            }
                        }
                    } else {
                        recognitionState = null
                    }
                }
            }

            // When the coroutine took ctx, disposing it here would free it under the running
            // match.
            if (!contextHandedOff) {
                FaceContextDisposer.INSTANCE.dispose(faceContext)
            }
            image.close()

            // The overlay and lights are updated on the main thread through the view's lifecycle
            // scope, so nothing is posted after the view is gone.
            if (view != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    updateRecognitionState()
                    binding.imageView.setImageBitmap(overlayBmp)
                }
            }

        } catch (e: Exception) {
            // Any SDK or bitmap error drops this frame only. It clears the running flag, disposes
            // the context unless it was handed off and closes the image.
            Log.e("DDD1", "Home Frag Start Camera", e)
            overlayDrawn = false
            if (!contextHandedOff) {
                FaceContextDisposer.INSTANCE.dispose(faceContext)
            }
            image.close()
        }

    }

    // matches the face template against the template index and looks the employer up by uuid
    private suspend fun recognizeEmployer(faceContext: SdkContext?, threshold: Float): Employer? {
        // Null means template extraction failed, which counts as a miss.
        if (faceContext == null) return null
        try {
            // With liveness checking on, any value other than "REAL" rejects the face before
            // matching.
            if (settings.livenessActive &&
                faceContext["objects"][0]["liveness"]["value"].string != "REAL"
            ) {
                return null
            }
            // A separate matching context is created per attempt and disposed in finally, whether
            // the match succeeds or throws.
            val matchContext = SplashActivity.service.createContext()
            try {
                matchContext["template_index"].setDynamicTemplateIndex(SplashActivity.templateIndex)
                matchContext["queries"].setContextTemplate(
                    faceContext["objects"][0]["face_template"]["template"].contextTemplate
                )
                SplashActivity.runSynchronized { SplashActivity.matcherModule.process(matchContext) }
                // Only the best (first) result is read. The score is scaled to a percent, so 0.873
                // shows "87.3%" and is accepted when it exceeds a threshold of, say, 80.
                val index = matchContext["results"][0]["index"].long.toInt()
                val distance = matchContext["results"][0]["distance"].double
                val score = 100 * matchContext["results"][0]["score"].double
                val uuid = matchContext["results"][0]["uuid"].string
                withContext(Dispatchers.Main) {
                    binding.scoreTextView.text = String.format("%.1f", score) + "%"
                }
                Log.i("DDD1", "Index: $index distance: $distance score:$score uuid: $uuid")
                if (score > threshold) {
                    // A null uuid throws at !!, and the outer catch turns that into null.
                    return employerViewModel.findByUuid(uuid!!)
                }
                return null
            } finally {
                FaceContextDisposer.INSTANCE.dispose(matchContext)
            }
        } catch (e: Exception) {
            Log.e("DDD1", "Api recog error: ", e)
            return null
        }
    }

    /**
     * Adds the photo to the view model and submits a 960×1280 copy with a timestamp. A call that
     * arrives while photoSaving is true discards its bitmap.
     */
    private fun uploadBitmap(bmp: Bitmap) {
        uiScope.launch {
            if (!photoSaving) {
                photoSaving = true
                cameraViewModel.addPhoto(bmp)
                scaleBitmap(this@AuthFragment, bmp)
                photoSaving = false
            }
        }
    }


    /**
     * Shows the error block (true) or hides it (false) on the main dispatcher through
     * animateOverlay.
     */
    private fun showErrorBlock(view: View, riseUpFlag: Boolean) {
        uiScope.launch {
            animateOverlay(riseUpFlag, this@AuthFragment, view)
        }
    }

    /**
     * Handle to the current BLE test loop. It is cancelled before a new loop starts and in
     * onDestroyView.
     */
    private var recognitionJob: Job? = null
    private val maxRetries = 2
    private val retryDelayMs = 2000L

    /**
     * With retryCount 0, this makes two attempts. Each one calls startTest, waits 2 s and checks
     * whether the card entered a test state; success resets retryCount and ends the loop. After
     * both fail, the count resets, the blocker device is soft-reset if enabled and the sync hint
     * is shown. A loop cancelled after one attempt leaves retryCount at 1, so the next loop tries
     * once.
     */
    private fun launchRecognitionLoop() {
        if (view == null) return
        val card = currentCard ?: return
        MainActivity.switchLightMode(null)
        recognitionJob?.cancel() // старая корутина завершается
        recognitionJob = viewLifecycleOwner.lifecycleScope.launch {
            Log.e("DDD1", "Tries: $retryCount")
            if (retryCount < maxRetries) {
                val remaining = maxRetries - retryCount
                repeat(remaining) {
                    retryCount++
                    card.startTest()
                    delay(retryDelayMs)
                    if (isCardStateValid(card)) {
                        retryCount = 0
                        return@launch
                    }
                }
            }
            retryCount = 0
            if (navController.currentDestination?.id == DrawableIds.destinationAuth) {
                if (settings.blockerEnabled && currentCard != null) currentCard?.softReset()
                showSyncHint()
            }
        }
    }

    /**
     * Builds the binding and resolves activity-scoped view models, then clears the current
     * employer. It also mirrors the preview in terminal mode and sets the direction toggle from
     * the stored setting.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CameraBinding.inflate(inflater, container, false)
        navController = findNavController()
        // TYPE_NULL keeps the soft keyboard away, while key events from a card reader still type
        // into the field.
        binding.cardIdReader.inputType = InputType.TYPE_NULL
        retryCount = 0
        bleViewModel = ViewModelProvider(requireActivity()).get(BleViewModel::class.java)
        employerViewModel = ViewModelProvider(requireActivity()).get(EmployerViewModel::class.java)
        paidFunViewModel = ViewModelProvider(requireActivity()).get(PaidFunViewModel::class.java)
        employerViewModel.setCurrentEmployer(MutableLiveData())
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Uses the context field captured in onCreate.
        settings = AppSettings(context)
        if (SplashActivity.isTerminalMode) {
            // The preview flip uses the same axis choice as the analyzer matrix in
            // onFrameAvailable, so the drawn face box lines up with the preview.
            if (settings.verticalMirrorEnabled) binding.previewView.scaleY = -1f
            else binding.previewView.scaleX = -1f
            mirrorApplied = 1
        }
        // The enter and exit buttons are kept opposite; the click listeners store the choice, and
        // isAlreadyAuthorized reads it as direction 1 or 0.
        binding.secondaryButton.isChecked = settings.skudDir == "enter"
        binding.tertiaryButton.isChecked = !binding.secondaryButton.isChecked
        return binding.root
    }

    /**
     * Releases everything bound to this view: the test loop, the BLE listener, camera analysis,
     * the recognition state and the light.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recognitionJob?.cancel()
        recognitionJob = null
        BleListenerRegistry.removeListener(bleOnReadListener)
        MainActivity.cameraController.stopAnalysis()
        resetState()
        MainActivity.switchLightMode(null)
    }


    /**
     * Analysis stops while paused; onResume starts it again through resetAndRestart.
     */
    override fun onPause() {
        super.onPause()
        MainActivity.cameraController.stopAnalysis()
        MainActivity.switchLightMode(null)
    }

    override fun onResume() {
        super.onResume()
        // Drops the card-id observers added by applyMode; new ones are added the next time
        // modeUpdates triggers applyMode in CARD mode.
        MainActivity.stateLiveData.removeObservers(viewLifecycleOwner)
        if (navController.currentDestination?.id == DrawableIds.destinationAuth) resetAndRestart()
    }

    /**
     * Wires the screen: mode updates, the idle timer, the clock, the BLE listener, the device
     * observer and the buttons. It also connects the card-reader field and the direction toggle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraViewModel.clearPhotos()
        // Every mode update re-applies the visible panel, hiding the others first.
        paidFunViewModel.modeUpdates.observe(viewLifecycleOwner) {
            applyMode(detectAuthMode())
        }
        Log.i(tag, "Entered to Home Frag")
        // The stored value is in minutes, so the default of 5 gives 300,000 ms.
        val timeOut = sharedPreferences.getLong("sleep_time", 5) * 1000 * 60
        // CountDownTimer.start returns the timer itself, so sleepTimer holds the running instance.
        sleepTimer = IdleTimer(timeOut, this).start()
        startClock()
        // Frames shorter than 15 bytes are ignored, because byte 8 and bytes 11..14 are read.
        bleOnReadListener = listener@{ data ->
            if (data.size < 15) return@listener
            val statusByte = data[8]
            if (statusByte == 0x41.toByte() || statusByte == 0x44.toByte()) {
                // Bytes 11..14 are read as a little-endian int. For example, 01 00 00 00 gives 1
                // with no high bit set, so the app navigates; a last byte of 0x80 sets
                // Int.MIN_VALUE and keeps the screen.
                val status = ByteBuffer.wrap(data.sliceArray(11..14)).order(ByteOrder.LITTLE_ENDIAN).getInt()
                // continue only when none of the four high status bits is set
                if (!(hasFlag(status, 0x10000000) || hasFlag(status, 0x20000000) ||
                            hasFlag(status, 0x40000000) || hasFlag(status, Int.MIN_VALUE))
                ) {
                    try {
                        // No test is due: back to the blocker screen, from the main dispatcher
                        // because it navigates.
                        uiScope.launch {
                            if (!overlayVisible) backToBlocker(this@AuthFragment)
                        }
                    } catch (e : Exception) {
                        Log.e("DDD1", "Back from auth error: " + e.stackTraceToString())
                    }
                }
            }
        }
        BleListenerRegistry.addListener(bleOnReadListener)
        // Each device emission replaces currentCard and re-observes its testState. Observers from
        // this owner are cleared first, so the same device emitted again does not stack observers.
        bleViewModel.device.observe(viewLifecycleOwner) { card ->
            currentCard = card
            card?.testState?.removeObservers(viewLifecycleOwner)
            card?.testState?.observe(viewLifecycleOwner) {
                updateRecognitionState()
            }
        }
        // Manual start: it saves the next frame and runs the test loop, then stops the sleep
        // countdown.
        binding.actionButton.setOnClickListener {
            MainActivity.switchLightMode(null)
            captureNextFrame = true
            launchRecognitionLoop()
            sleepTimer.cancel()
        }
        // Stops the test only when the current device is an MM250Manager; other device types are
        // left alone.
        binding.closeButton.setOnClickListener {
            (bleViewModel.device.value as? MM250Manager)?.stopTest()
        }
        // Dismisses the idle overlay, which re-enables recognition and restarts the sleep
        // countdown.
        binding.button.setOnClickListener {
            fadeOutOverlay(binding.idleOverlay)
        }
        binding.cardIdReader.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Reacts once the field holds exactly 10 characters. The part after the last
                    // newline is used as the card id, and clearing the field makes the next read
                    // start from empty.
                    if (s.length == 10) {
                        val cardId = s.toString().substringAfterLast('\n')
                        loginByCardId(id = cardId)
                        s.clear()
                    }
                }
            }
        })
        // Stores the direction chosen by the toggle; isAlreadyAuthorized compares it with the
        // saved entry.
        binding.secondaryButton.setOnClickListener {
            settings.setSkudDir("enter")
        }
        binding.tertiaryButton.setOnClickListener {
            settings.setSkudDir("exit")
        }
    }

    /**
     * Sets the fade-through transitions and captures the context and activity before onCreateView
     * needs them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        reenterTransition = MaterialFadeThrough()
        context = requireContext()
        activity = requireActivity()
    }


    /** На каждом тике останавливает таймер сна, если текущий экран не экран авторизации. */
    class IdleTimer(millisInFuture: Long, private val fragment: AuthFragment) :
        CountDownTimer(millisInFuture, 1000) {

        /**
         * The check runs once per second, so leaving the auth screen cancels the countdown within
         * a second. Cancelling keeps onFinish from showing the overlay over another screen.
         */
        override fun onTick(millisUntilFinished: Long) {
            val navController = fragment.navController
            val currentDestination = navController.currentDestination
            val isAuthScreen = currentDestination?.id == DrawableIds.destinationAuth

            if (!isAuthScreen) {
                fragment.sleepTimer.cancel()
            }
        }

        /** По истечении времени передаём оверлей бездействия в [showBreathAnimation], если он ещё не показан. */
        override fun onFinish() {
            val instance = fragment
            // A second finish while the overlay is up does nothing.
            if (!instance.overlayVisible) {
                instance.showBreathAnimation(instance.binding.idleOverlay)
            }
        }
    }

    /** Обработчик нового [CaptureState]: обновляет состояние фрагмента. */
    private class OnResultCallback(private val fragment: AuthFragment) : Lambda<Unit>(1), (CaptureState) -> Unit {

        override operator fun invoke(captureState: CaptureState) {
            onItemReceived(captureState)
        }

        fun onItemReceived(captureState: CaptureState) {
            // The received state is not passed on; every emission just triggers updateRecognitionState.
            fragment.updateRecognitionState()
        }
    }

    /***
     * Передаёт [Context] из [ref] в faceDetector.
     */
    private class FaceDetectionTask(private val ref: ObjectRef<Any?>) : Lambda<Unit>(0), () -> Unit {

        override operator fun invoke() {
            detectFaces()
        }

        /**
         * ref.element is cast to SdkContext, so a value of another type throws ClassCastException.
         */
        fun detectFaces() {
            SplashActivity.faceDetector.process(ref.element as SdkContext)
        }
    }

    /***
     * Передаёт [context] в matcherModule.
     */
    private class MatchingTask(private val context: SdkContext) : Lambda<Unit>(0), () -> Unit {

        override operator fun invoke() {
            match()
        }

        fun match() {
            SplashActivity.matcherModule.process(context)
        }
    }

    /**
     * Runs fitting, template extraction and liveness in that order on the same context and returns
     * it. recognizeEmployer then reads the face_template and liveness entries of objects[0] from
     * that context.
     */
    private class SdkInitializer(private val context: SdkContext) : Lambda<SdkContext>(0), () -> SdkContext {

        override operator fun invoke(): SdkContext {
            val companion = SplashActivity.Companion
            companion.faceFitter.process(context)
            companion.faceTemplateExtractor.process(context)
            companion.livenessEstimator.process(context)
            return context
        }
    }

    /**
     * popBackStack with inclusive false leaves the blocker destination on top; if it is not on the
     * back stack, the call pops nothing.
     */
    private fun backToBlocker(fragment: AuthFragment) {
        Log.i("DDD1", "Try to back to blocker_fragment")
        val navController = fragment.navController
        navController.popBackStack(DrawableIds.destinationBlocker, false)
    }

    /***
     * Масштабируем кадр до 960×1280 и передаём его вместе с текущим временем во viewModel.
     */
    private fun scaleBitmap(fragment: AuthFragment, bitmap: Bitmap) {
        // With filter true, the scaled copy is smoothed. Aspect ratio is not kept, so a 480×640
        // frame is exactly doubled while other ratios are stretched.
        val scaledCapture = Bitmap.createScaledBitmap(bitmap, 960, 1280, true)
        fragment.cameraViewModel.submit(Pair(scaledCapture, LocalDateTime.now()))
    }

    /***
     * Анимация показа / скрытия [view] в зависимости от [visible].
     * При показе — увеличение с небольшим «отскоком», при скрытии — уменьшение и GONE.
     */
    private fun animateOverlay(visible: Boolean, fragment: AuthFragment, view: View) {
        // isRecognitionPending records whether the block is shown, so a show while it is shown, or
        // a hide while it is hidden, does nothing.
        if (visible && !fragment.isRecognitionPending) {
            fragment.isRecognitionPending = true
            view.scaleX = 0f
            view.scaleY = 0f
            view.visibility = View.VISIBLE
            view.animate()
                .scaleX(1.1f).scaleY(1.1f)
                .withEndAction { scaleUp(view) }
                .start()
        } else if (!visible && fragment.isRecognitionPending) {
            fragment.isRecognitionPending = false
            view.animate()
                .scaleX(0.001f).scaleY(0.001f).setDuration(300L)
                .withEndAction { hideView(view) }
                .start()
        }
    }

    /**
     * Second half of the pop-in, settling from 1.1 back to 1.0.
     */
    private fun scaleUp(view: View) {
        view.animate().scaleX(1f).scaleY(1f).start()
    }

    /**
     * Equality and hash go through the wrapped function, so two observers wrapping the same
     * function count as the same observer.
     */
    private class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

        override fun onChanged(value: Any?) {
            function.invoke(value)
        }

        override fun equals(other: Any?): Boolean {
            return other is Observer<*>
                    && other is FunctionAdapter
                    && getFunctionDelegate() == other.getFunctionDelegate()
        }

        override fun hashCode(): Int {
            return getFunctionDelegate().hashCode()
        }

        override fun getFunctionDelegate(): Function<*> {
            return function
        }
    }

    /**
     * A non-null producer result wins; otherwise the activity's default creation extras are used.
     */
    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val fragment: Fragment
    ) : Lambda<CreationExtras>(0), () -> CreationExtras {

        override operator fun invoke(): CreationExtras {
            extrasProducer?.invoke()?.let { return it }
            return fragment.requireActivity().defaultViewModelCreationExtras
        }
    }

    /**
     * Returns the activity's default factory, so view models are created at activity scope.
     */
    class ViewModelFactoryProvider(private val fragment: Fragment) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {

        override operator fun invoke(): ViewModelProvider.Factory {
            return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }

    /**
     * Returns the activity's store, so view models obtained through it are shared with the
     * activity and its other fragments.
     */
    class ViewModelStoreProvider(private val fragment: Fragment) : Lambda<ViewModelStore>(0), () -> ViewModelStore {

        override operator fun invoke(): ViewModelStore {
            return fragment.requireActivity().viewModelStore
        }
    }
}
