/*
 * Holds the measurement flow on a prompt screen until the alcotester, tonometer and thermometer
 * count as connected, then moves on to the measure screen. onViewCreated checks once whether the
 * USB thermometer is present. It then observes the BLE tonometer and alcotester through nested
 * LiveData, so each device's connection state updates its flag and calls updateConnectionScreen. A
 * sensor whose step is not enabled in the settings counts as connected. onCreate must run first,
 * because onViewCreated uses the context and settings view model it sets.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.core.ConnectionState
import app.ui.binding.MedStartBinding
import com.google.android.material.transition.MaterialFadeThrough
import viewmodels.BleViewModel
import viewmodels.PaidFunViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.medmodule.activities.MedMainActivity
import resources.R
import app.bluetooth.UsbScaleReader
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory

class MedStartFragment : Fragment() {

    private lateinit var medSettingsViewModel: SettingsViewModel

    /**
     * These flags start false; the observers set the alcotester and tonometer flags, and the
     * thermometer flag is set once in onViewCreated.
     */
    private var alcoConnected: Boolean = false
    private var thermometerConnected: Boolean = false
    private var tonometerConnected: Boolean = false

    private lateinit var binding: MedStartBinding

    private lateinit var context: Context
    private lateinit var activity: Activity

    /**
     * Coroutines here run on the main thread, so they can read LiveData values and touch views
     * directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val measurementViewModel: MeasurementViewModel by activityViewModels()
    private val connectionViewModel: PaidFunViewModel by activityViewModels()
    private val bleViewModel: BleViewModel by activityViewModels()

    private enum class SensorKind {
        Alco,
        Thermometer,
        Tonometer
    }

    /**
     * Prompts are shown in priority order: alcotester, then tonometer, then thermometer. For
     * example, with the alcotester connected and both others missing, the tonometer prompt is
     * shown. The last else is reached only when the first two are connected, so the thermometer is
     * the missing one.
     */
    private fun updateConnectionScreen() {

        val isAllConnected = alcoConnected && thermometerConnected && tonometerConnected

        Log.e("DDD1", "Is all con: $isAllConnected")

        if (isAllConnected) {
            // Navigates only while this fragment is the current destination, so a later state
            // callback does not navigate a second time.
            if (findNavController().currentDestination?.id == R.id.medStartFragment)
                findNavController().navigate(R.id.measureFragment)
        } else {
            if (!alcoConnected) {
                showSensorState(SensorKind.Alco)
            } else if (!tonometerConnected) {
                showSensorState(SensorKind.Tonometer)
            } else {
                showSensorState(SensorKind.Thermometer)
            }
        }
    }

    /**
     * Only the alcotester prompt shows the connect button, because only it starts a BLE scan.
     * INVISIBLE hides the button on the other prompts but keeps its layout space.
     */
    private fun showSensorState(sensor: SensorKind) {
        when (sensor) {
            SensorKind.Alco -> {
                binding.titleText.text = "Подключите алкотестер"
                binding.descriptionText.text =
                        "Для продолжения работы подключите устройство по Bluetooth"
                binding.deviceImage.setImageResource(R.drawable.alco_icon)
                binding.connectButton.visibility = View.VISIBLE
            }
            SensorKind.Thermometer -> {
                binding.titleText.text = "Подключите термометр"
                binding.descriptionText.text =
                        "Для продолжения работы подключите устройство по USB"
                binding.deviceImage.setImageResource(R.drawable.sensor_icon)
                binding.connectButton.visibility = View.INVISIBLE
            }
            SensorKind.Tonometer -> {
                binding.titleText.text = "Нет связи с тонометром"
                binding.descriptionText.text =
                        "Для продолжения работы подключите устройство через кабель"
                binding.deviceImage.setImageResource(R.drawable.sensor_icon)
                binding.connectButton.visibility = View.INVISIBLE
            }
        }
    }

    private fun onConnectClick(view: View) {
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MedMainActivity.
        val activity = activity as MedMainActivity
        activity.startBleScanDefault()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        enterTransition = MaterialFadeThrough()
        binding = MedStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Resets these two flags so that a recreated view waits for fresh observer callbacks. The
        // thermometer flag is recomputed in onViewCreated anyway.
        alcoConnected = false
        tonometerConnected = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scope.launch {
            // After 200 ms it logs the values left from the previous measurement, then clears them
            // with reset().
            delay(200)

            Log.d("DDD1", "Med Question: ${measurementViewModel.faceDetectedLive.value}")
            Log.d("DDD1", "Therm value: ${measurementViewModel.temperatureLive.value}")
            Log.d("DDD1", "Alco Result: ${measurementViewModel.faceDistanceLive.value}")
            Log.d("DDD1", "Employee: ${measurementViewModel.employeeLive.value?.name}")
            Log.d("DDD1", "Pressure: ${measurementViewModel.pressureLive.value}")
            Log.d("DDD1", "Pulse: ${measurementViewModel.pulseLive.value}")
            Log.d("DDD1", "Photos: ${measurementViewModel.photos.size}")

            measurementViewModel.reset()
        }

        Log.i("DDD1", "Is alco con: $alcoConnected")
        Log.e("DDD1", "Is term con: $thermometerConnected")
        Log.e("DDD1", "Is ton con: $tonometerConnected")

        // A sensor whose step is not enabled counts as connected
        val thermometer = medSettingsViewModel.getEnabledMedSteps().find { it.stepId == R.id.medThermometerFragment }

        thermometerConnected = if (thermometer != null) {
            // Device presence is read only here. Plugging in the thermometer later does not update
            // the flag or the screen.
            UsbScaleReader.isDevicePresent(context)
        } else {
            true
        }

        // The outer observer fires when the tonometer object changes, and the inner one follows
        // its connection state. Both are bound to viewLifecycleOwner, so they stop when the view
        // is destroyed.
        bleViewModel.tonometerLive.observe(viewLifecycleOwner) { tonometr ->
            tonometr.connectionState.observe(viewLifecycleOwner) {

                // The enabled steps are looked up again on each callback, so the check uses the
                // settings as they are at that moment.
                val tonometer = medSettingsViewModel.getEnabledMedSteps().find { it.stepId == R.id.tonometer_step }

                tonometerConnected = if (tonometer == null) {
                    true
                } else {
                    it == ConnectionState.Connected
                }

                updateConnectionScreen()
            }
        }

        bleViewModel.alcotesterLive.observe(viewLifecycleOwner) { alco ->
            alco.state.observe(viewLifecycleOwner) {

                // The alcotester step is identified by R.id.nextStepFragment; when that step is
                // not enabled, the alcotester counts as connected.
                val alcotester = medSettingsViewModel.getEnabledMedSteps().find { it.stepId == R.id.nextStepFragment }

                alcoConnected = if (alcotester == null) {
                    true
                } else {
                    it == ConnectionState.Connected
                }

                updateConnectionScreen()
            }
        }

        binding.connectButton.setOnClickListener {
            onConnectClick(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These are captured here because onViewCreated and onConnectClick use them later.
        context = requireContext()
        activity = requireActivity()

        // Scoped to the activity, so fragments of the same activity share this instance.
        medSettingsViewModel = ViewModelProvider(
            requireActivity(),
            SettingsViewModelFactory(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
        ).get(SettingsViewModel::class.java)
    }
}
