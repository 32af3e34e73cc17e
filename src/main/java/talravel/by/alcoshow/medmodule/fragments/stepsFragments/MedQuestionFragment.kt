/*
 * Shows a timed question screen with a live camera preview, records the answer given by one of two
 * buttons, and captures one photo for it. Either button sets a capture flag, passes true or false
 * to the shared measurement model's setFaceDetected, and moves to the next step. The camera
 * analyzer thread sees the flag on its next frame, turns that frame into a corrected bitmap and
 * adds it to the model. A countdown timer returns to the start screen when the reset time from
 * settings runs out, and a clock loop refreshes the time every second.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import viewmodels.BleViewModel
import com.google.common.util.concurrent.ListenableFuture
import databinding.MedQuestionBinding
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.SplashActivity
import navigation.PageNavigator
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import res.R
import com.google.android.material.transition.MaterialFadeThrough
import app.core.shutDownOnDestroy

class MedQuestionFragment : Fragment() {

    private lateinit var binding: MedQuestionBinding
    private lateinit var pageNavigator: PageNavigator


    /**
     * Set on the main thread by the button handlers and read and cleared on the analysis thread.
     * While it is true, the next analyzed frame is kept as a photo.
     */
    private var pendingCapture = false
    /**
     * Condition of the clock loop. The loop also ends when the view's lifecycle scope is
     * cancelled.
     */
    private var isRunning = true

    private val captureViewModel: MeasurementViewModel by activityViewModels()
    private val bleViewModel: BleViewModel by activityViewModels()
    private lateinit var medSettingsViewModel: SettingsViewModel


    /**
     * The front camera is the default. In terminal mode onCreateView switches this to the back
     * camera, which happens before bindCamera reads it.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Runs on the main dispatcher, so work launched from the analyzer thread or the timer
     * callbacks runs on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    private lateinit var navController: NavController
    private lateinit var backTimer: CountDownTimer


    /**
     * The flag is set before navigating, so a frame that arrives while this screen's camera is
     * still bound is saved for this answer.
     */
    private fun onStartClicked (view: View) {
        pendingCapture = true
        captureViewModel.setFaceDetected(true)
        medSettingsViewModel.navigateToNextStep(navController,R.id.medQuestion)

    }
    private fun onStopClicked (view: View) {
        pendingCapture = true
        captureViewModel.setFaceDetected(false)

        medSettingsViewModel.navigateToNextStep(navController,R.id.medQuestion)
    }
    private fun playEntranceAnimation() {
        val anim = AnimationUtils.loadAnimation(context, R.anim.entranceAnimation)
        binding.contentView.startAnimation(anim)
    }
    private fun startClockUpdates() {
        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        // The date is written once, while the clock line below is rewritten every second.
        binding.dateText.text = dateFormatter.format(LocalDateTime.now())
        // Tied to the view, so the clock stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            while (isRunning) {
                binding.clockText.text = timeFormatter.format(LocalDateTime.now())
                delay(1000)
            }
        }
    }

    private fun bindCamera() {
        // The provider arrives as a future, and the listener binds the use cases on the main
        // thread once it is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener(
            { bindCameraUseCases(cameraProviderFuture) },
            ContextCompat.getMainExecutor(requireContext())
        )
    }

    private fun bindCameraUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        val cameraProvider = cameraProviderFuture.get()
        // Each binding gets its own analysis thread, and shutDownOnDestroy ties that thread's
        // shutdown to the view lifecycle.
        val executor = Executors.newSingleThreadExecutor()
        viewLifecycleOwner.shutDownOnDestroy(executor)

        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(binding.previewView.surfaceProvider)
        }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .apply {
                setAnalyzer(executor) { image -> analyzeFrame(image) }
            }

        try {
            // Removes any use cases bound earlier, so only this preview and this analysis stay
            // bound to the view lifecycle.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Turns each frame upright and mirrored like the preview; keeps one frame after an answer was given
    private fun analyzeFrame(image: ImageProxy) {
        try {
            val matrix = Matrix().apply {
                postRotate(image.imageInfo.rotationDegrees.toFloat())
                // The flip matches the previewView scale set in onCreateView. The frame is rotated
                // first and then flipped vertically, or, by default, horizontally.
                if (medSettingsViewModel.isVerticalMirror()) {postScale(1f, -1f)} else {
                    postScale(-1f, 1f)
                }
            }

            // The crop uses the unrotated frame size and the matrix is applied on output. For
            // example, a 640x480 frame with 90 degrees of rotation becomes a 480x640 bitmap.
            val bitmap = Bitmap.createBitmap(
                image.toBitmap(),
                0, 0,
                image.width,
                image.height,
                matrix,
                false
            )

            if (pendingCapture){
                processBitmap(bitmap)
                // The flag is cleared after the hand-off, so each button press yields at most one
                // photo.
                pendingCapture = false
            }

            // Closing the proxy lets CameraX deliver the next frame.
            image.close()
        } catch (e: Exception) {
            Log.e(
                "DDD1",
                "Camera error (Quest Frag): ${e.stackTraceToString()}"
            )
        }
    }

    private fun processBitmap(bitmap: Bitmap) {
        coroutineScope.launch {
            // Scales to a fixed 960x1280 whatever the source aspect ratio is, and this work runs
            // on the main thread.
            val resized = Bitmap.createScaledBitmap(bitmap, 960, 1280, true)
            captureViewModel.addPhoto(resized)

        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        enterTransition = MaterialFadeThrough()


        binding = MedQuestionBinding.inflate(inflater, container, false)
        navController = findNavController()

        // The settings model is shared at activity scope, and its factory reads the "settings"
        // preferences.
        val sharedPref = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        val factory = SettingsViewModelFactory(sharedPref)
        medSettingsViewModel = ViewModelProvider(requireActivity(), factory).get(SettingsViewModel::class.java)

        // Terminal mode mirrors the preview along the same axis that analyzeFrame uses and
        // switches to the back camera.
        if (SplashActivity.isTerminalMode) {
            if (medSettingsViewModel.isVerticalMirror()) {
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

        // Counts down to the automatic return; stops once another screen is shown
        backTimer = object : CountDownTimer(medSettingsViewModel.getResetTime().toLong() * 1000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                coroutineScope.launch {
                    val secondsLeft = millisUntilFinished / 1000.0
                    val formattedTime = String.format("%.1f", secondsLeft)
                    binding.timeText.text = "Время до возвращения $formattedTime с"
                }
                // The timer is not tied to the lifecycle, so it cancels itself on the first tick
                // after navigation leaves this destination.
                if (navController.currentDestination?.id != R.id.medQuestion) {
                    backTimer.cancel()
                }
            }

            override fun onFinish() {
                coroutineScope.launch {
                    // Returns to the start screen and keeps it on the stack.
                    navController.popBackStack(R.id.medStartFragment, false)
                }

            }
        }.start()



        pageNavigator = PageNavigator(navController)

        startClockUpdates()

        // Binding uses the lensFacing value that onCreateView already set.
        bindCamera()
        playEntranceAnimation()

        // Both buttons navigate away, which ends the countdown on its next tick.
        binding.startButton.setOnClickListener {
            onStartClicked(it)
        }
        binding.stopButton.setOnClickListener {
            onStopClicked(it)
        }


    }
}
