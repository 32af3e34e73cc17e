/*
 * Shows a loading state, then sends a test report and shows how it went. After 2.5 seconds it
 * resets the measurement and goes back to the start screen. The report text comes from the shared
 * measurement and device view models and the settings view model. Sending to the chat ids returned
 * by the settings view model depends on the settings and on the paid-feature flag. The settings
 * and paid-feature view models are assigned in onViewCreated, which must happen before the
 * launched coroutine calls sendReport.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.ui.binding.LoadingStateBinding
import viewmodels.BleViewModel
import viewmodels.PaidFunViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import talravel.by.alcoshow.data.Employer
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import res.R
import telegram.TelegramSender
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class FinishTestFragment : Fragment() {


    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding accessor below throws if it
     * is used outside that window.
     */
    private var _binding: LoadingStateBinding? = null

    private lateinit var medSettingsViewModel: SettingsViewModel

    private lateinit var paidFunViewModel: PaidFunViewModel

    /**
     * Skipped means nothing was sent by choice. Error covers both having no chat ids and a failed
     * send.
     */
    private enum class TestOutcome {
        Success,
        Error,
        Skipped
    }

    /**
     * Adds a line only for each value that is present. Every value line ends in a newline, and the
     * final trim removes the last trailing one. Additional info, when not blank, follows a blank
     * line.
     */
    private fun buildReport(): String = buildString {
        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        val date = dateFormatter.format(LocalDateTime.now())
        val time = timeFormatter.format(LocalDateTime.now())

        val oEmployee: Employer? = testViewModel.employeeLive.value

        oEmployee?.name?.let { sName ->
            append("${getString(R.string.employee)}: $sName\n")
        }

        val oBleDevice = bleViewModel.device.value

        // The serial number is written without a label, and a blank one is left out.
        oBleDevice?.serialNumber?.value?.let { sBarcode ->
            if (sBarcode.isNotBlank()) append("$sBarcode\n")
        }

        oBleDevice?.let { device ->
            append("${getString(R.string.deviceId)}: ${device.deviceName}\n")
        }

        append("Дата: $date\n")
        append("Время: $time\n")

        testViewModel.faceDetectedLive.value?.let { bFaceDetected ->
            val s = if (bFaceDetected) getString(R.string.detected) else getString(R.string.notDetected)
            append("${getString(R.string.biometryCheck)}: $s\n")
        }

        testViewModel.temperatureLive.value?.let { sTemperature ->
            append("${getString(R.string.temperatureLabel)}: $sTemperature°C\n")
        }

        testViewModel.faceDistanceLive.value?.let { oFaceDistance ->
            append("${getString(R.string.distance)}: ${String.format("%.3f", oFaceDistance)} ${getString(R.string.meters)}\n")
            // Only a result above the configured limit is marked, on a line of its own.
            if (oFaceDistance > medSettingsViewModel.getExcessValue().toFloat()) {
                append("${getString(R.string.exceeded)}\n")
            }
        }

        testViewModel.pressureLive.value?.let { sPressure ->
            append("${getString(R.string.pressureLabel)}: $sPressure мм.рт.ст\n")
        }

        testViewModel.pulseLive.value?.let { sPulse ->
            append("${getString(R.string.pulseLabel)}: $sPulse уд/мин\n")
        }

        medSettingsViewModel.getAdditInfo().let { sAdditInfo ->
            if (sAdditInfo.isNotBlank()) append("\n${getString(R.string.additInfo)}: $sAdditInfo")
        }

    }.trim()

    /**
     * Quality 30 on the 0 to 100 JPEG scale produces one byte array per bitmap.
     */
    private fun compressToJpeg(bitmap: android.graphics.Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 30, baos)
        return baos.toByteArray()
    }

    private val binding get() = _binding!!

    private val testViewModel by activityViewModels<MeasurementViewModel>()

    private val bleViewModel by activityViewModels<BleViewModel>()

    /**
     * The guard matters because this runs after a delay, when the fragment may already be
     * detached. The reset happens before the pop so the start screen sees a cleared measurement.
     */
    private fun returnToStart() {
        if (!isAdded) return

        testViewModel.reset()
        // Pops back to the start screen and keeps it on the stack.
        findNavController().popBackStack(R.id.medStartFragment, false)
    }

    /**
     * Checks run in order: the feature gate, then the chat ids, then the distance threshold. Only
     * after all of them is the report built and sent.
     */
    private suspend fun sendReport(): TestOutcome = withContext(Dispatchers.IO) {
        // Both must hold: the settings switch, and a skudUri value of exactly true, where null
        // counts as off.
        val isTelegramEnabled = medSettingsViewModel.getTelegramEnabled() &&
                paidFunViewModel.skudUri.value == true

        Log.e("DDD1", "TELEGRAM: $isTelegramEnabled ${medSettingsViewModel.getTelegramEnabled()} ${paidFunViewModel.skudUri.value}")

        if (!isTelegramEnabled) {
            return@withContext TestOutcome.Skipped
        }


        val chatIds = medSettingsViewModel.getTelegramChatIds()
            .filter { it.isNotBlank() }
        // Reached when sending is enabled but every stored chat id is blank.
        if (chatIds.isEmpty()) return@withContext TestOutcome.Error

        // Values below the configured threshold are not reported
        val oFaceDistance = testViewModel.faceDistanceLive.value
        // With the check on and a limit of 0.5, a distance of 0.3 returns Skipped. A distance of
        // 0.5 or 0.7 goes on to send. A missing distance never skips.
        val shouldSkip = medSettingsViewModel.isExcessCheck &&
                oFaceDistance != null &&
                oFaceDistance < medSettingsViewModel.getExcessValue().toFloat()

        if (shouldSkip) return@withContext TestOutcome.Skipped

        val message = buildReport()
        // Photos are compressed in list order, and the resulting arrays are passed in that order.
        val photos = testViewModel.photos.map { compressToJpeg(it) }
        val ok = TelegramSender.sendReport(requireContext(), chatIds, photos, message)

        if (ok) TestOutcome.Success else TestOutcome.Error
    }

    /**
     * Swaps the loading footer for the result header. Skipped reuses the success animation and
     * colour, with its own message.
     */
    private fun bindOutcome(outcome: TestOutcome) {
        binding.footerLayout.isVisible = false
        binding.headerLayout.isVisible = true

        when (outcome) {
            TestOutcome.Success -> {
                binding.animationView.setAnimation(R.raw.success_anim)
                binding.messageText.text = getString(R.string.sentTest)
                binding.messageText.setTextColor(requireContext().getColor(R.color.good))
                binding.titleText.text = getString(R.string.finishedTitle)
            }
            TestOutcome.Error -> {
                binding.animationView.setAnimation(R.raw.error_anim)
                binding.messageText.text = getString(R.string.errorSentTest)
                binding.messageText.setTextColor(requireContext().getColor(R.color.bad))
                binding.titleText.text = getString(R.string.finishedTitle)
            }
            TestOutcome.Skipped -> {
                binding.animationView.setAnimation(R.raw.success_anim)
                binding.messageText.text = getString(R.string.skippedTest)
                binding.messageText.setTextColor(requireContext().getColor(R.color.good))
                binding.titleText.text = getString(R.string.finishedTitle)
            }
        }

        // Starts the animation chosen in the when block above.
        binding.animationView.playAnimation()
    }

    private fun showLoading() {
        binding.footerLayout.isVisible = true
        binding.headerLayout.isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LoadingStateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity and built from the "settings" preferences, so it shares its
        // instance with other fragments of the same activity.
        medSettingsViewModel = ViewModelProvider(
            requireActivity(),
            SettingsViewModelFactory(requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE))
        )[SettingsViewModel::class.java]

        paidFunViewModel = ViewModelProvider(requireActivity())[PaidFunViewModel::class.java]

        showLoading()

        // Sending runs off the main thread inside sendReport. The result is bound back on the main
        // thread, shown for 2.5 seconds, and then navigation returns to the start screen.
        lifecycleScope.launch {
            val outcome = sendReport()
            bindOutcome(outcome)
            delay(2500L)
            returnToStart()
        }
    }

    companion object {}

}
