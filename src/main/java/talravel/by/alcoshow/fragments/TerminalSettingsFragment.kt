package talravel.by.alcoshow.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.bluetooth.BlockerManager
import app.core.AppSettings
import app.employer.AutoStartSliderListener
import app.employer.SensitivitySliderListener
import app.employer.TerminalSliderWithLabelListener
import app.employer.ThresholdSliderListener
import app.res.StyleIds
import app.res.ThemeIds
import app.ui.binding.CheckableCardBinding
import app.ui.binding.TerminalSettingsBinding
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import res.R
import viewmodels.BleViewModel
import viewmodels.PaidFunViewModel

/**
 * Settings of the terminal (behind the PIN): the connected tester or blocker, paid functions, the
 * pass direction and the face recognition sliders. Each slider writes its setting as it moves; the
 * face control coefficient is written when the screen stops.
 */
class TerminalSettingsFragment : Fragment() {

    private lateinit var binding: TerminalSettingsBinding
    private lateinit var settings: AppSettings
    private val paidFunViewModel: PaidFunViewModel by activityViewModels()
    private val bleViewModel: BleViewModel by activityViewModels()
    private val coefficient = Ref.FloatRef()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TerminalSettingsBinding.inflate(inflater, container, false)
        settings = AppSettings(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val levels = resources.getStringArray(R.array.coefficient_levels)
        coefficient.element = settings.faceControlCoefficient
        binding.autoStartSlider.value = settings.autoStartTime
        binding.sensitivitySlider.value = settings.faceDist
        binding.thresholdSlider.value = settings.apiScore
        binding.coefficientSlider.value = coefficient.element
        binding.coefficientText.text = levels[coefficient.element.toInt() - 1]
        binding.autoStartSlider.addOnChangeListener(AutoStartSliderListener(this))
        binding.sensitivitySlider.addOnChangeListener(SensitivitySliderListener(this))
        binding.thresholdSlider.addOnChangeListener(ThresholdSliderListener(this))
        binding.coefficientSlider.addOnChangeListener(
            TerminalSliderWithLabelListener(coefficient, binding.coefficientText, levels)
        )

        showDirection(settings.skudDir)
        binding.directionText.setOnClickListener { showDirectionDialog() }

        // The connected device's address: a blocker under its Mars-B name, a tester as it is.
        bleViewModel.device.observe(viewLifecycleOwner) { device ->
            device?.address?.observe(
                viewLifecycleOwner,
                if (device is BlockerManager) MarsBLabelSetter(this) else LabelSetter(this)
            )
        }

        binding.activateButton.setOnClickListener {
            it.isEnabled = false
            lifecycleScope.launch { PaidFunCheckCoroutine(this@TerminalSettingsFragment, it).invokeCoroutine() }
        }
        binding.button4.setOnClickListener {
            it.isEnabled = false
            lifecycleScope.launch { ResultAlertCoroutine(this@TerminalSettingsFragment).invokeCoroutine() }
        }
    }

    override fun onStop() {
        super.onStop()
        settings.faceControlCoefficient = coefficient.element
    }

    private fun showDirection(direction: String) {
        binding.directionText.text = if (direction == "exit") "Направление: выход" else "Направление: вход"
    }

    /** Two check boxes, enter and exit: a tap applies that direction and closes the dialog. */
    private fun showDirectionDialog() {
        val cards = CheckableCardBinding.inflate(layoutInflater, null, false)
        cards.firstCheckBox.text = "Вход"
        cards.secondCheckBox.text = "Выход"
        cards.firstCheckBox.isChecked = settings.skudDir != "exit"
        cards.secondCheckBox.isChecked = settings.skudDir == "exit"
        val dialog = MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog)
            .setView(cards.root)
            .create()
        cards.firstCheckBox.setOnClickListener {
            lifecycleScope.launch {
                EnterDismissCoroutine(dialog, cards.firstCheckBox, cards.secondCheckBox, this@TerminalSettingsFragment)
                    .invokeCoroutine()
            }
        }
        cards.secondCheckBox.setOnClickListener {
            lifecycleScope.launch {
                ExitDismissCoroutine(dialog, cards.firstCheckBox, cards.secondCheckBox, this@TerminalSettingsFragment)
                    .invokeCoroutine()
            }
        }
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun getBinding(fragment: TerminalSettingsFragment) = fragment.binding

        @JvmStatic
        fun getPaidFunViewModel(fragment: TerminalSettingsFragment) = fragment.paidFunViewModel

        @JvmStatic
        fun getBleViewModel(fragment: TerminalSettingsFragment) = fragment.bleViewModel

        @JvmStatic
        fun onAutoStartSliderChanged(fragment: TerminalSettingsFragment, slider: Slider, value: Float, fromUser: Boolean) {
            fragment.settings.autoStartTime = value
        }

        @JvmStatic
        fun onSensitivitySliderChanged(fragment: TerminalSettingsFragment, slider: Slider, value: Float, fromUser: Boolean) {
            fragment.settings.faceDist = value
        }

        @JvmStatic
        fun onThresholdChanged(fragment: TerminalSettingsFragment, slider: Slider, value: Float, fromUser: Boolean) {
            fragment.settings.apiScore = value
        }

        /** values[0] names coefficient 1; the chosen value is kept in owner. */
        @JvmStatic
        fun onCoefficientChanged(
            owner: Ref.FloatRef, label: TextView, values: Array<String>, slider: Slider, value: Float, fromUser: Boolean
        ) {
            owner.element = value
            label.text = values[value.toInt() - 1]
        }

        /** Saves the direction and ticks only its box. */
        @JvmStatic
        fun applyDirection(enter: MaterialCheckBox, exit: MaterialCheckBox, fragment: TerminalSettingsFragment, direction: String) {
            fragment.settings.skudDir = direction
            enter.isChecked = direction == "enter"
            exit.isChecked = direction == "exit"
            fragment.showDirection(direction)
        }

        /** The paid functions were renewed: they apply after a restart of the app. */
        @JvmStatic
        fun showResetDialog(fragment: TerminalSettingsFragment) {
            MaterialAlertDialogBuilder(fragment.requireContext(), ThemeIds.alertDialog)
                .setTitle(StyleIds.restartTitle)
                .setMessage(StyleIds.resetMessage)
                .setPositiveButton(StyleIds.resetAction) { _, _ -> ProcessPhoenix.triggerRebirth(fragment.requireContext()) }
                .setNegativeButton(StyleIds.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }
}
