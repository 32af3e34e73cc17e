package talravel.by.alcoshow.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import androidx.camera.video.VideoRecordEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import app.bluetooth.Device
import app.core.AppSettings
import app.core.CaptureState
import viewmodels.BleViewModel as MainViewModel
import viewmodels.PaidFunViewModel as SharedViewModel
import app.res.DrawableIds
import app.ui.binding.CameraScreenBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnTokenCanceledListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import talravel.by.alcoshow.activities.MainActivity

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

    private val viewModel: MainViewModel by activityViewModels()
    private val sharedViewModel: SharedViewModel by activityViewModels()

    private lateinit var binding: CameraScreenBinding
    private lateinit var settings: AppSettings
    private lateinit var navController: NavController
    private lateinit var context: Context

    private lateinit var latitude: String
    private lateinit var longitude: String

    private fun getSendToTelegramEnabled(): Boolean = settings.getSendToTelegramEnabled()

    private fun resetTimer(timeTimer: Long) {
        if (timeTimer > 0) {
            lifecycleScope.launch(Dispatchers.Main) {
                MainActivity.switchLightMode(null)
                // Converts milliseconds to seconds with one decimal in the default locale, so 2500
                // gives "2.5".
                val value = String.format("%.1f", timeTimer / 1000.0)
                binding.filterChip.text = "Сброс через: $value с"
            }
        } else {
            // Zero or a negative time ends the session. After a 100 ms pause the device is
            // soft-reset unless blocker 2 is on, then the stack pops back to the destination,
            // which itself stays.
            lifecycleScope.launch {
                delay(100L)
                if (!settings.getBlockerEnabled2() && viewModel.device.value != null) {
                    viewModel.device.value?.softReset()
                }
                navController.popBackStack(DrawableIds.backStackDestination, false)
            }
        }
    }

    private fun onRecordFinalized(event: VideoRecordEvent, device: Device) {
        // Only the finalize event carries the output file; all other events are ignored.
        if (event !is VideoRecordEvent.Finalize) return
        lifecycleScope.launch {
            // A failed recording is kept, not deleted.
            if (event.hasError()) return@launch
            // Recordings that did not end with a result are removed
            if (device.testState.value != CaptureState.Result) {
                context.contentResolver.delete(event.outputResults.outputUri, null)
                return@launch
            }
            if (getSendToTelegramEnabled()) {
                // Runs on IO so the media store copy stays off the main thread.
                withContext(Dispatchers.IO) {
                    viewModel.copyVideoMediaStore(event)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleLocationPermission(mFusedLocationClient: FusedLocationProviderClient) {
        lifecycleScope.launch {
            val locationTask = mFusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                NonCancellableToken()
            )
            // A null location still assigns "---" to both fields. Until this listener runs,
            // reading the lateinit fields throws.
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

    // Token that is never cancelled
    private class NonCancellableToken : CancellationToken() {
        override fun isCancellationRequested(): Boolean = false
        /**
         * The listener is dropped and an unrelated fresh token is returned, so the listener is
         * never invoked.
         */
        override fun onCanceledRequested(cancellationListener: OnTokenCanceledListener): CancellationToken =
            CancellationTokenSource().token
    }

}
