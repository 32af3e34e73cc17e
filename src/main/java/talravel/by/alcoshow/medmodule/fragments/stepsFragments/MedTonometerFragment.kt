/*
 * Runs the tonometer step: a camera preview with per-frame analysis, three state layouts (start,
 * measuring, result) driven by strings from the tonometer, and a countdown that returns to the
 * main destination if it runs out. onCreateView chooses the lens and preview flip, and
 * onViewCreated then starts the camera and shows the start state, which creates backTimer. From
 * then on the tonometer's messages move the UI through its states. On "RB" the main thread sets
 * captureRequested. The camera thread then saves the next frame as a photo, and the step advances
 * three seconds later.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import viewmodels.BleViewModel
import app.ui.binding.TonometerScreenBinding
import app.bluetooth.SerialTonometer
import navigation.NavigationHelper
import res.AnimIds
import app.res.DrawableIds
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.SplashActivity
import app.core.shutDownOnDestroy

/**
 * Camera screen for the tonometer step. It switches between three state layouts based on the
 * strings from tonometer.messages. On the result it stores pressure, pulse and one camera
 * frame in resultViewModel, then navigates on.
 */
class MedTonometerFragment : Fragment() {

    /**
     * Read only when bindCameraUseCases runs, so onCreateView must switch it to the back lens
     * before startCamera is called from onViewCreated.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Scoped to the activity through a factory over the "settings" preferences. It supplies
     * isVerticalMirror, resetTime and navigateToNextStep.
     */
    private lateinit var medSettingsViewModel: SettingsViewModel

    private val bleViewModel: BleViewModel by activityViewModels()
    /**
     * Shared with the activity, so the pressure, pulse and photo stored here are still there for
     * later steps.
     */
    private val resultViewModel: MeasurementViewModel by activityViewModels()

    private lateinit var navController: NavController
    private var navigationHelper: NavigationHelper? = null

    /**
     * Assigned only in startCountdown, which runs from showStartState. The cancel calls in
     * onStartClicked, showMeasuringState and the "BM"/"BR" branch need that to have happened
     * first, because reading an unassigned lateinit throws.
     */
    private lateinit var backTimer: CountDownTimer

    private lateinit var binding: TonometerScreenBinding
    private lateinit var context: Context
    private lateinit var fadeIn: Animation
    private lateinit var fadeOut: Animation

    /**
     * Read once from tonometerLive. If it is null here, no messages are observed and the Start and
     * Stop buttons send nothing.
     */
    private var tonometer: SerialTonometer? = null

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val backgroundScope = CoroutineScope(Dispatchers.IO)
    private var isMeasuring = false
    /**
     * Written on the main thread and read and cleared on the camera executor thread in
     * processFrame, so exactly one frame analysed after it is set becomes a photo.
     */
    private var captureRequested = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TonometerScreenBinding.inflate(inflater, container, false)
        context = requireContext()

        navController = findNavController()
        navigationHelper = NavigationHelper(navController)

        // Passing requireActivity to ViewModelProvider returns the activity's existing
        // SettingsViewModel if there is one, so every step reads the same settings.
        val sharedPref = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        val factory = SettingsViewModelFactory(sharedPref)
        medSettingsViewModel =
            ViewModelProvider(requireActivity(), factory)[SettingsViewModel::class.java]

        fadeIn = AnimationUtils.loadAnimation(context, AnimIds.fadeIn)
        tonometer = bleViewModel.tonometerLive.value
        fadeOut = AnimationUtils.loadAnimation(context, AnimIds.fadeOut)

        // When isTerminalMode is set, the preview is flipped on one axis chosen by isVerticalMirror and
        // the back lens is used. Otherwise the front lens is used with no flip. processFrame
        // mirrors every frame on the same axis either way.
        if (SplashActivity.isTerminalMode) {
            if (medSettingsViewModel.isVerticalMirror) {
                binding.previewView.scaleY = -1f
            } else {
                binding.previewView.scaleX = -1f
            }
            lensFacing = CameraSelector.LENS_FACING_BACK
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        startCamera()
        selectState(binding.stateStart)

        binding.captureButton.setOnClickListener { onStartClicked(it) }
        binding.switchButton.setOnClickListener { onStopClicked(it) }

        // Null messages and any strings other than the four handled below are ignored.
        tonometer?.messages?.observe(viewLifecycleOwner) { nullableMessage ->
            nullableMessage?.let { message ->
                when (message) {
                    "RB" -> {
                        // Detaching first means that later messages cannot change the layout or
                        // start a second navigation once a result has been taken.
                        tonometer?.messages?.removeObservers(viewLifecycleOwner)

                        uiScope.launch {
                            selectState(binding.stateResult)
                            // If tonometer is null, toString on the null value shows the text
                            // "null" instead of a number.
                            binding.titleText.text = tonometer?.bloodPressure.toString()
                            binding.statusText.text = tonometer?.pulse.toString()

                            tonometer?.let {
                                resultViewModel.setPressure(it.bloodPressure)
                                resultViewModel.setPulse(it.pulse)
                            }

                            captureRequested = true

                            // Keeps the result on screen for three seconds. This also gives the
                            // camera thread time to pick up captureRequested and hand over the
                            // photo before the fragment navigates away.
                            delay(3000)

                            medSettingsViewModel.navigateToNextStep(
                                navController,
                                DrawableIds.nextStep
                            )
                        }
                    }

                    "RE" -> {
                        // isMeasuring is true from showStartState until a Start click or "BM"/"BR".
                        // So "RE" reshows the start state only after one of those.
                        if (!isMeasuring)
                            selectState(binding.stateStart)
                    }

                    "BM", "BR" -> {
                        // selectState skips showMeasuringState, and so its cancel, when the layout
                        // is already visible. The explicit cancel below therefore stops the
                        // countdown on every "BM"/"BR".
                        selectState(binding.stateMeasuring)
                        backTimer.cancel()
                        isMeasuring = false
                    }
                }
            }
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main executor after the provider future completes, so get() in
        // bindCameraUseCases returns at once.
        cameraProviderFuture.addListener({
            bindCameraUseCases(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindCameraUseCases(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    ) {
        val cameraProvider = cameraProviderFuture.get()

        // A single thread runs processFrame for every frame, one at a time. It is handed to
        // shutDownOnDestroy together with the view's lifecycle owner.
        val cameraExecutor = Executors.newSingleThreadExecutor()
        viewLifecycleOwner.shutDownOnDestroy(cameraExecutor)

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // While processFrame is busy, newer frames replace the waiting one, so only the latest
        // frame is analysed next.
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(cameraExecutor) { processFrame(it) }

        try {
            // unbindAll clears any earlier use cases before binding. Binding to the view lifecycle
            // ties the camera's running to this view. If binding fails, for example because no
            // camera has the chosen lens, the error is only printed and no preview appears.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Each frame is rotated by its rotationDegrees and then mirrored on the axis chosen by
     * isVerticalMirror. For example, with 90 degrees and the setting off, the frame is turned a
     * quarter turn and then flipped left to right.
     */
    private fun processFrame(imageProxy: ImageProxy) {
        try {
            val rotation = imageProxy.imageInfo.rotationDegrees
            val matrix = Matrix().apply {
                postRotate(rotation.toFloat())
                if (medSettingsViewModel.isVerticalMirror) {
                    postScale(1f, -1f)
                } else {
                    postScale(-1f, 1f)
                }
            }

            val bmp = Bitmap.createBitmap(
                imageProxy.toBitmap(),
                0,
                0,
                imageProxy.width,
                imageProxy.height,
                matrix,
                false
            )

            if (captureRequested) {
                processBitmapAsync(bmp)
                captureRequested = false
            }

            // Closing the proxy releases the image so the analyzer can receive the next frame.
            imageProxy.close()
        } catch (e: Exception) {
            Log.e("DDD1", "Camera error (Quest Frag): ${e.stackTraceToString()}")
        }
    }

    /**
     * Resetting the scale first makes a restarted beat begin from rest. One cycle scales up to
     * 1.18 in 120 ms, back down in 120 ms, up to 1.1 in 90 ms and down in 110 ms, then waits 420
     * ms: 860 ms in total before repeatHeartPulse starts the next cycle.
     */
    private fun resetHeartPulse(image: View) {
        image.scaleX = 1f
        image.scaleY = 1f
        animateHeartPulse(image)
    }

    private fun animateHeartPulse(image: View) {
        image.animate()
            .scaleX(1.18f)
            .scaleY(1.18f)
            .setDuration(120)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { animateHeartPulseDown(image) }
            .start()
    }

    private fun animateHeartPulseDown(image: View) {
        image.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(120)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { animateHeartPulseSmall(image) }
            .start()
    }

    private fun animateHeartPulseSmall(image: View) {
        image.animate()
            .scaleX(1.1f)
            .scaleY(1.1f)
            .setDuration(90)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { animateHeartPulseSmallDown(image) }
            .start()
    }

    private fun animateHeartPulseSmallDown(image: View) {
        image.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(110)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { scheduleHeartPulse(image) }
            .start()
    }

    private fun scheduleHeartPulse(image: View) {
        image.postDelayed({ repeatHeartPulse(image) }, 420)
    }

    private fun repeatHeartPulse(image: View) {
        animateHeartPulse(image)
    }

    /**
     * Called from the camera thread. launch moves the scaling and addPhoto onto the main thread.
     * The image is stretched to exactly 960 by 1280 whatever its own aspect ratio.
     */
    private fun processBitmapAsync(bitmap: Bitmap) {
        uiScope.launch {
            val scaled = Bitmap.createScaledBitmap(bitmap, 960, 1280, true)
            resultViewModel.addPhoto(scaled)
        }
    }

    /**
     * The bar and the timer share one length, resetTime seconds. For example, resetTime 30 gives a
     * 30000 ms animation from 100 to 0 and a timer that ticks every 100 ms.
     */
    private fun startCountdown() {
        binding.progressMain.max = 100
        binding.progressMain.progress = 100

        val animator = ValueAnimator.ofInt(100, 0).apply {
            duration = medSettingsViewModel.resetTime.toLong() * 1000L
            addUpdateListener { updateProgress(it) }
        }
        animator.start()

        backTimer = object : CountDownTimer(medSettingsViewModel.resetTime.toLong() * 1000L, 100) {
            override fun onTick(millisUntilFinished: Long) {
                uiScope.launch {
                    // Shows the remaining seconds to one decimal in the default locale. For
                    // example, 12345 ms is shown as 12.3.
                    binding.hintText.text = String.format("%.1f", millisUntilFinished / 1000f)
                }
                // Stop counting once this screen is no longer the current destination
                if (navController.currentDestination?.id != DrawableIds.nextStep) backTimer.cancel()
            }

            override fun onFinish() {
                uiScope.launch {
                    // Returns to the main destination and keeps it on the back stack, because
                    // inclusive is false.
                    navController.popBackStack(DrawableIds.mainDestination, false)
                }
            }
        }.start()
    }

    private fun updateProgress(animation: ValueAnimator) {
        // The cast holds because the animator was built with ofInt.
        binding.progressMain.progress = animation.animatedValue as Int
    }

    /**
     * Dims the preview to 0.8 and starts the heart animation. It also cancels the countdown, so a
     * measurement in progress is not cut off by a timeout.
     */
    private fun showMeasuringState() {
        binding.stateStart.startAnimation(fadeOut)
        binding.stateStart.visibility = View.GONE

        binding.timerLayout.visibility = View.GONE
        binding.timerLayout.clearAnimation()

        binding.stateMeasuring.startAnimation(fadeIn)
        binding.stateMeasuring.visibility = View.VISIBLE
        resetHeartPulse(binding.monitorHeartImage)

        backTimer.cancel()

        binding.previewCard.animate().alpha(0.8f).setDuration(300).start()
    }

    /**
     * Hides only the measuring layout before showing the result.
     */
    private fun showResultState() {
        binding.stateMeasuring.startAnimation(fadeOut)
        binding.stateMeasuring.visibility = View.GONE

        binding.stateResult.startAnimation(fadeIn)
        binding.stateResult.visibility = View.VISIBLE

        binding.previewCard.animate().alpha(1f).setDuration(300).start()
    }

    /**
     * Each time this runs, it restarts the countdown and sets isMeasuring, so after a measurement
     * the user gets a fresh timeout.
     */
    private fun showStartState() {
        binding.stateMeasuring.startAnimation(fadeOut)
        binding.stateMeasuring.visibility = View.GONE

        binding.stateStart.startAnimation(fadeIn)
        binding.stateStart.visibility = View.VISIBLE

        val txtAnim = AnimationUtils.loadAnimation(context, AnimIds.slideIn)
        binding.timerLayout.visibility = View.VISIBLE
        binding.timerLayout.startAnimation(txtAnim)

        startCountdown()

        isMeasuring = true
        binding.previewCard.animate().alpha(1f).setDuration(300).start()
        binding.backImage.startAnimation(AnimationUtils.loadAnimation(context, AnimIds.slideIn))
    }

    /**
     * Each state's show method runs only when its layout is not already visible. Repeated messages
     * such as several "BM" in a row therefore do not replay animations or restart the countdown.
     * Any other layout does nothing.
     */
    private fun selectState(layout: LinearLayout) {
        when (layout) {
            binding.stateStart -> if (binding.stateStart.visibility != View.VISIBLE) showStartState()
            binding.stateResult -> if (binding.stateResult.visibility != View.VISIBLE) showResultState()
            binding.stateMeasuring -> if (binding.stateMeasuring.visibility != View.VISIBLE) showMeasuringState()
        }
    }

    /**
     * Stops the timeout as soon as a measurement is requested. The layout stays on the start state
     * until the tonometer reports "BM" or "BR". Clearing isMeasuring lets a later "RE" show the
     * start state again.
     */
    private fun onStartClicked(v: View) {
        tonometer?.sendStart()
        backTimer.cancel()
        isMeasuring = false
    }

    private fun onStopClicked(v: View) {
        // Changes no layout itself; the screen follows whatever messages the tonometer sends
        // afterwards.
        tonometer?.sendStop()
    }
}
