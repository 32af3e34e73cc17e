/*
 * Shows a camera preview while waiting for a temperature reading, and captures one mirrored,
 * resized frame when a reading reaches the configured limit. onViewCreated connects the shared
 * camera controller's preview and analyzer, starts a countdown that pops back to nav_main when it
 * ends, and observes the USB readings. A reading at or above temperatureLimit sets shouldCapture.
 * The next analyzed frame then goes through onCameraFrame to saveBitmap, which submits it with a
 * timestamp to the activity-scoped CameraViewModel. The result panel then animates in, and
 * startTest is called on the device one second later; a reading below the limit restarts the
 * countdown instead.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageProxy
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import app.ui.binding.CameraProgressBinding
import app.bluetooth.Device
import app.bluetooth.UsbScaleReader
import app.core.AppSettings
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import viewmodels.BleViewModel
import viewmodels.CameraViewModel

class ThermometerFragment : Fragment() {

    /**
     * Set by the temperature observer and cleared in onCameraFrame right after a frame is saved,
     * so each time it is set at most one frame is captured.
     */
    private var shouldCapture = false
    private lateinit var binding: CameraProgressBinding
    private lateinit var context: Context
    private lateinit var navController: NavController
    private lateinit var termTimer: CountDownTimer
    private lateinit var bleViewModel: BleViewModel
    /**
     * Assigned only when stateLiveData emits, so the BLE state must have arrived before a reading
     * reaches the limit, because startTest reads this lateinit property.
     */
    private lateinit var bluetoothLeManager: Device
    private val mainThreadScope = CoroutineScope(Dispatchers.Main)
    private val modelThreadScope = CoroutineScope(Dispatchers.IO)
    private lateinit var settings: AppSettings
    private val cameraController get() = MainActivity.cameraController

    private val viewModel: CameraViewModel by activityViewModels()

    private fun obtainViewModel(): CameraViewModel = viewModel

    /**
     * Runs for every analyzed frame: it applies the rotation first and then the mirror, and builds
     * the transformed bitmap even when no capture is pending.
     */
    private fun onCameraFrame(image: ImageProxy) {
        try {
            val matrix = Matrix().apply {
                postRotate(image.imageInfo.rotationDegrees.toFloat())
                // Captured frames are always mirrored after rotation: verticalMirrorEnabled flips
                // them top-to-bottom, otherwise left-to-right.
                if (settings.verticalMirrorEnabled) {
                    postScale(1f, -1f)
                } else {
                    postScale(-1f, 1f)
                }
            }
            // The matrix also transforms the output bounds, so a 640x480 frame rotated by 90
            // degrees comes out as 480x640.
            val bitmap = Bitmap.createBitmap(
                image.toBitmap(), 0, 0, image.width, image.height, matrix, false
            )
            if (shouldCapture) {
                saveBitmap(bitmap)
                shouldCapture = false
            }
            image.close()
        } catch (e: Exception) {
            Log.e("DDD1", "Camera error (Quest Frag): ${e.stackTraceToString()}")
        }
    }

    /**
     * Grows the view from nothing to 1.1, then resetScale settles it back to 1, which gives a
     * small overshoot.
     */
    private fun animateScaleIn(view: View) {
        view.scaleX = 0f
        view.scaleY = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .scaleX(1.1f)
            .scaleY(1.1f)
            .withEndAction { resetScale(view) }
            .start()
    }

    private fun resetScale(view: View) {
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .start()
    }

    /**
     * Always scales to a fixed 960x1280, whatever the source ratio: a 480x640 frame is doubled on
     * both axes, while a frame of another ratio is stretched. The timestamp is taken on the main
     * thread when the frame is submitted, not when it was shot.
     */
    private fun saveBitmap(bitmap: Bitmap) {
        mainThreadScope.launch {
            val sizeX = 960
            val sizeY = 1280
            val resultBitmap = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, true)
            val timedBitmap = Pair(resultBitmap, LocalDateTime.now())
            obtainViewModel().submitFrame(timedBitmap)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CameraProgressBinding.inflate(inflater, container, false)
        context = requireContext()
        // Scoped to the activity, so the same BleViewModel instance is shared with other fragments
        // of that activity.
        bleViewModel = ViewModelProvider(requireActivity())[BleViewModel::class.java]
        navController = findNavController()
        settings = AppSettings(context)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Mirrors the preview on the same axis as the captured frames, so in terminal mode the
        // saved image matches what the user saw.
        if (SplashActivity.isTerminalMode) {
            if (settings.verticalMirrorEnabled) {
                binding.previewView.scaleY = -1f
            } else {
                binding.previewView.scaleX = -1f
            }
        }
        with(cameraController) {
            attachPreview(binding.previewView.surfaceProvider)
            setAnalyzer(::onCameraFrame)
        }
        // resetTime is in seconds, so 30 gives 30000 ms with a tick every 100 ms; when it runs
        // out, the back stack returns to startFragment and keeps it.
        termTimer = object : CountDownTimer(settings.resetTime.toLong() * 1000, 100) {
            override fun onFinish() {
                mainThreadScope.launch {
                    navController.popBackStack(R.id.nav_main, false)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                mainThreadScope.launch {
                    // For example, 12345 ms left shows "12.3 с"; the format uses the default
                    // locale, so the decimal separator can be a comma.
                    binding.textView3.text = buildString {
                        val time = millisUntilFinished / 1000.0
                        append(String.format("%.1f", time))
                        append(" с")
                    }
                }
                // Stop counting once the user has left this screen
                val currentID = navController.currentDestination?.id
                if (currentID != R.id.thermometerFragment) termTimer.cancel()
            }
        }
        termTimer.start()
        bleViewModel.stateLiveData.observe(viewLifecycleOwner) {
            bluetoothLeManager = it
        }
        UsbScaleReader.sharedData.observe(viewLifecycleOwner) {
            lifecycleScope.launch(Dispatchers.Main) {
                Log.d("DDD1", "Temp: $it")
                // Empty text returns before the timer is cancelled, so the countdown keeps
                // running.
                if (it.isEmpty()) return@launch
                termTimer.cancel()
                val floatValue = it.toFloat()

                // For example, with a limit of 37.0, a reading of 37.2 is captured with the normal
                // animation, while 37.5 or above also switches to the high-temperature animation
                // and the warning colour.
                if (floatValue >= settings.temperatureLimit) {
                    shouldCapture = true
                    if (floatValue >= 37.5f) {
                        binding.lottieView.setAnimation(R.raw.high_temperature)
                        binding.textView.setTextColor(context.getColor(R.color.warning))
                    }
                    binding.textView.text = "${floatValue}\u00B0C"
                    animateScaleIn(binding.bottomPanel)
                    // After a capture the countdown stays cancelled, so this screen no longer
                    // returns to nav_main on its own.
                    delay(1000)
                    bluetoothLeManager.startTest()
                } else {
                    termTimer.start()
                }
            }
        }
    }
}
