/*
 * A timed thermometer step that shows a camera preview while waiting for a temperature reading
 * from UsbScaleReader.sharedData. When a reading of at least 35 arrives, the observer stores it
 * and clears the shared value. It then raises captureRequested so the camera analyzer saves the
 * next frame as a photo, and after a short delay it moves to the next step. If the countdown runs
 * out first, the step pops back to medStartFragment. captureRequested is shared by the main-thread
 * observer and the camera executor thread, and medSettingsViewModel must be created in
 * onCreateView before onViewCreated starts the countdown.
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
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import viewmodels.BleViewModel
import app.bluetooth.Device
import app.bluetooth.UsbScaleReader
import com.google.common.util.concurrent.ListenableFuture
import app.ui.binding.CameraProgressBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.SplashActivity
import medmodule.R
import navigator.SettingsNavigator
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import java.util.concurrent.Executors
import app.core.shutDownOnDestroy

class MedThermometerFragment : Fragment() {

    private lateinit var binding: CameraProgressBinding
    private lateinit var navController: NavController
    private lateinit var fragmentContext: Context
    private lateinit var settingsNavigator: SettingsNavigator
    private lateinit var termTimer: CountDownTimer
    /**
     * Stays on the front lens unless terminal mode switches it to the back lens in onCreateView.
     */
    private var cameraLensFacing: Int = CameraSelector.LENS_FACING_FRONT
    /**
     * A one-shot flag: the reading observer sets it, and analyzeFrame clears it after saving
     * exactly one frame.
     */
    private var captureRequested: Boolean = false
    private var latestDevice: Device? = null

    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val bleViewModel: BleViewModel by activityViewModels()
    private val measurementViewModel: MeasurementViewModel by activityViewModels()
    /**
     * Comes from the activity-scoped provider, so other fragments of the same activity asking for
     * SettingsViewModel get this same instance.
     */
    private lateinit var medSettingsViewModel: SettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CameraProgressBinding.inflate(inflater, container, false)
        fragmentContext = requireContext()
        navController = findNavController()
        settingsNavigator = SettingsNavigator(navController)
        val prefs = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)!!
        val factory = SettingsViewModelFactory(prefs)
        medSettingsViewModel = ViewModelProvider(requireActivity(), factory)[SettingsViewModel::class.java]
        // In terminal mode the preview is flipped on one axis, and the back lens is used.
        if (SplashActivity.isTerminalMode) {
            if (medSettingsViewModel.isVerticalMirror) {
                binding.previewView.scaleY = -1f
            } else {
                binding.previewView.scaleX = -1f
            }
            cameraLensFacing = CameraSelector.LENS_FACING_BACK
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // startCountdown reads resetTime from medSettingsViewModel, which onCreateView has already
        // assigned.
        startCountdown()
        startCamera()
        bleViewModel.latestDevice.observe(viewLifecycleOwner) { latestDevice = it!! }
        UsbScaleReader.sharedData.observe(viewLifecycleOwner){mainScope.launch {
            Log.d("DDD1", "Temp: "+it)
            // An empty value is skipped, and that includes the empty string written below, so
            // clearing sharedData does not trigger this branch again.
            if (it.isEmpty()) return@launch
            // For example, "36.6" passes the threshold and ends the step, while "34.0" is ignored
            // and the countdown keeps running.
            if ((it.toFloat() >= 35f)) {
                measurementViewModel.setTemperature(it)
                UsbScaleReader.sharedData.value = ""
                captureRequested = true
                // The pause gives the analyzer a chance to see the flag on a fresh frame before
                // navigation leaves this step.
                delay(150)
                medSettingsViewModel.navigateToNextStep(navController, R.id.medThermometerFragment)
            }
        }}
    }

    private fun startCountdown() {
        binding.progressIndicator.max = 100
        binding.progressIndicator.progress = 100
        // The animator goes from 100 down to 0 over the same time span as the timer, so the
        // progress bar empties as the seconds run out.
        val animator = ValueAnimator.ofInt(100, 0)
        // resetTime is in seconds, so a value of 30 gives 30000 ms.
        val totalDuration = medSettingsViewModel.resetTime.toLong() * 1000L
        animator.duration = totalDuration
        animator.addUpdateListener { animation -> onAnimationUpdate(animation) }
        animator.start()
        binding.layout1.startAnimation(AnimationUtils.loadAnimation(fragmentContext, R.anim.thermometer_anim))
        // The timer ticks every 100 ms, and when it finishes it pops back to medStartFragment,
        // keeping that destination on the stack.
        termTimer = object : CountDownTimer(totalDuration, 100) {
            override fun onFinish() {
                mainScope.launch {
                    navController.popBackStack(R.id.medStartFragment, false)
                }
            }

            override fun onTick(time: Long) {
                mainScope.launch {
                    // A remaining time of 12345 ms is shown as "12.3", using the decimal separator
                    // of the default locale.
                    val formattedSeconds = String.format("%.1f", time / 1000f)
                    binding.textView3.text = formattedSeconds
                }
                // Stop counting once the user has left this step
                if (navController.currentDestination?.id != R.id.medThermometerFragment) {
                    termTimer.cancel()
                }
            }
        }.start()
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Int
        binding.progressIndicator.progress = progress
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main thread once the camera provider is ready.
        cameraProviderFuture.addListener({ bindCameraProvider(cameraProviderFuture) }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindCameraProvider(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        val cameraProvider = cameraProviderFuture.get()
        val cameraExecutor = Executors.newSingleThreadExecutor()
        // The executor's shutdown is tied to the view lifecycle through shutDownOnDestroy.
        viewLifecycleOwner.shutDownOnDestroy(cameraExecutor)
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(binding.previewView.surfaceProvider) }
        val cameraSelector = CameraSelector.Builder().requireLensFacing(cameraLensFacing).build()
        // Stale frames are dropped, so a capture always comes from the newest frame.
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy -> analyzeFrame(imageProxy) }
        try {
            // Earlier use cases are removed before binding, so the preview and analysis can be
            // rebound without conflict.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, preview, imageAnalysis)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun analyzeFrame(imageProxy: ImageProxy) {
        try {
            // The frame is rotated upright and then flipped on the same axis that the
            // terminal-mode preview uses, whichever lens is active.
            val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
            if (medSettingsViewModel.isVerticalMirror) {
                matrix.postScale(1f, -1f)
            } else {
                matrix.postScale(-1f, 1f)
            }
            // A bitmap is built for every frame, but it is only kept when a capture was requested.
            val bitmap = Bitmap.createBitmap(imageProxy.toBitmap(), 0, 0, imageProxy.width, imageProxy.height, matrix, false)
            if (captureRequested) {
                processBitmap(bitmap)
                captureRequested = false
            }
            // Closing the frame releases it, and with keep-only-latest the analyzer receives no
            // new frame until this is done.
            imageProxy.close()
        } catch (e: Exception) {
            Log.e("DDD1", "Camera error (Quest Frag): ${e.stackTraceToString()}")
        }
    }

    private fun processBitmap(bitmap: Bitmap) {
        mainScope.launch {
            // The photo is scaled to a fixed 960×1280, which stretches any frame with a different
            // aspect ratio.
            val bitmapToSave = Bitmap.createScaledBitmap(bitmap, 960, 1280, true)
            measurementViewModel.addPhoto(bitmapToSave)
        }
    }
}
