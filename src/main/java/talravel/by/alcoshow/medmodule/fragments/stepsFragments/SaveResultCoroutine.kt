/*
 * Shows the weight, a display value and the last frame's date, stores the weight, then moves to
 * the next step after three seconds.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.navigation.fragment.findNavController
import app.bluetooth.UsbScaleReader
import kotlinx.coroutines.delay
import talravel.by.alcoshow.R
import java.time.format.DateTimeFormatter

internal class SaveResultCoroutine(
    private val fragment: MedTestFragment
) {
    suspend operator fun invoke(){
        with(fragment) {
            // -10.0 stands for a missing reading
            val weight =
                alcotester.getWeight().value ?: -10.0
            // The USB scale's value is used only when a scale is present and the employer is
            // marked for a temp test; otherwise the alcotester's live display is used.
            val weightValue = if (
                UsbScaleReader.isDevicePresent(context) &&
                employerViewModel.getEmployer().value?.isTempTest == true
            )
                UsbScaleReader.sharedData.value ?: "---"
            else
                alcotester.displayLive().value ?: "---"
            val dateTextValue =
                capturedFrames.getOrNull(capturedFrames.size - 1)?.second?.let {
                    DateTimeFormatter.ofPattern("dd.MM.yyyy")
                        .format(it)
                } ?: "---"
            showResult(weight, weightValue, dateTextValue)
            updateUi()
            resultViewModel.setWeight(weight)
            // Keeps the result on screen for three seconds before navigating away.
            delay(3000L)
            medSettingsViewModel.navigateToNextStep(findNavController(), R.id.nextStepFragment)
        }
    }
}
