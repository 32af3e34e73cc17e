/*
 * Edits the terminal settings through three paths on one screen. AppSettings is written by the
 * sliders and switches as they change. The coefficient and the text fields are held in memory and
 * in the views until onStop. The activity-scoped SettingsViewModel fills the included form in
 * showForm and saves it in onStop. PaidFunViewModel's state decides which paid switches are
 * enabled, through refreshSwitches. The companion's @JvmStatic functions expose the binding, the
 * view models and the change handlers to classes outside this one.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.bluetooth.BlockerManager
import app.core.AppSettings
import app.employer.AutoStartSliderListener
import app.employer.SensitivitySliderListener
import app.employer.TerminalSliderWithLabelListener
import app.employer.ThresholdSliderListener
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import app.res.StyleIds
import app.res.ThemeIds
import app.settings.LanguageDialogFragment
import app.ui.binding.CheckableCardBinding
import app.ui.binding.SettingsFormBinding
import app.ui.binding.TerminalSettingsBinding
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import talravel.by.alcoshow.medmodule.fragments.showStoredSettings
import res.R
import viewmodels.BleViewModel
import viewmodels.PaidFunViewModel

/**
 * Settings of the terminal (behind the PIN): the connected tester or blocker, paid functions, the
 * pass direction and the face recognition sliders. Each slider writes its setting as it moves; the
 * face control coefficient is written when the screen stops.
 * Below them, the settings form of the med flavour (without its med-only rows), stored by
 * SettingsViewModel when the screen stops, and switches and fields for what the form lacks,
 * stored through AppSettings; paid switches are usable only while their function is paid.
 */
class TerminalSettingsFragment : Fragment() {

    /**
     * These lateinit fields are set in onCreateView, so every use below relies on the view having
     * been created first.
     */
    private lateinit var binding: TerminalSettingsBinding
    private lateinit var settings: AppSettings
    private lateinit var form: SettingsFormBinding
    private lateinit var settingsViewModel: SettingsViewModel
    /**
     * Both view models are activity-scoped, so they are the same instances the host activity gets
     * for its own ViewModelProvider.
     */
    private val paidFunViewModel: PaidFunViewModel by activityViewModels()
    private val bleViewModel: BleViewModel by activityViewModels()
    /**
     * A mutable cell shared by reference with the coefficient slider's listener. Slider moves
     * update it without touching AppSettings, and onStop writes it.
     */
    private val coefficient = Ref.FloatRef()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TerminalSettingsBinding.inflate(inflater, container, false)
        settings = AppSettings(requireContext())
        // Binds the included form layout, found by id inside this screen's root, so the form's
        // fields are views of this screen.
        form = SettingsFormBinding.bind(binding.root.findViewById(R.id.settingsForm))
        val prefs = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // With the activity as owner, an existing SettingsViewModel of the activity is returned
        // instead of a new one being made. The factory receives the same "settings" preferences
        // file that MedMainActivity reads.
        settingsViewModel = ViewModelProvider(requireActivity(), SettingsViewModelFactory(prefs))[SettingsViewModel::class.java]
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Level names are indexed from zero, while coefficients are counted from one.
        val levels = resources.getStringArray(R.array.coefficient_levels)
        coefficient.element = settings.faceControlCoefficient
        binding.autoStartSlider.value = settings.autoStartTime
        binding.sensitivitySlider.value = settings.faceDist
        binding.thresholdSlider.value = settings.apiScore
        binding.coefficientSlider.value = coefficient.element
        // For example, coefficient 3 shows levels[2]. The stored coefficient must lie between 1
        // and the number of levels.
        binding.coefficientText.text = levels[coefficient.element.toInt() - 1]
        // The values are set before the listeners are added, so showing the stored values writes
        // nothing back.
        binding.autoStartSlider.addOnChangeListener(AutoStartSliderListener(this))
        binding.sensitivitySlider.addOnChangeListener(SensitivitySliderListener(this))
        binding.thresholdSlider.addOnChangeListener(ThresholdSliderListener(this))
        binding.coefficientSlider.addOnChangeListener(
            TerminalSliderWithLabelListener(coefficient, binding.coefficientText, levels)
        )

        // Any stored value other than "exit" is shown as entry.
        showDirection(settings.skudDir)
        binding.directionText.setOnClickListener { showDirectionDialog() }

        // The connected device's address: a blocker under its Mars-B name, a tester as it is.
        bleViewModel.device.observe(viewLifecycleOwner) { device ->
            device?.address?.observe(
                viewLifecycleOwner,
                if (device is BlockerManager) MarsBLabelSetter(this) else LabelSetter(this)
            )
        }

        // The button is disabled at once so repeated taps launch only one check, and the button
        // itself is passed to the coroutine.
        binding.activateButton.setOnClickListener {
            it.isEnabled = false
            lifecycleScope.launch { PaidFunCheckCoroutine(this@TerminalSettingsFragment, it).invokeCoroutine() }
        }
        // This button is also disabled on tap, but its coroutine receives only the fragment.
        binding.button4.setOnClickListener {
            it.isEnabled = false
            lifecycleScope.launch { ResultAlertCoroutine(this@TerminalSettingsFragment).invokeCoroutine() }
        }
        // The form is filled before the switches and before refreshSwitches, which sets the
        // enabled state of the form's own switches.
        showForm()
        // Each of these switches writes its AppSettings field on every change, not on stop.
        showSwitch(R.id.apiSwitch, settings.apiEnabled) { settings.apiEnabled = it }
        showSwitch(R.id.apiSleepSwitch, settings.apiSleepEnabled) { settings.apiSleepEnabled = it }
        showSwitch(R.id.syncTimeSwitch, settings.syncTimeEnabled) { settings.syncTimeEnabled = it }
        showSwitch(R.id.changeModeSwitch, settings.changeModeEnabled) { settings.changeModeEnabled = it }
        showSwitch(R.id.autoStartSwitch, settings.autoStartEnabled) { settings.autoStartEnabled = it }
        showSwitch(R.id.videoRecordSwitch, settings.videoRecordEnabled) { settings.videoRecordEnabled = it }
        showSwitch(R.id.blockDirSwitch, settings.blockDirEnabled) { settings.blockDirEnabled = it }
        showSwitch(R.id.livenessSwitch, settings.livenessActive) { settings.livenessActive = it }
        showSwitch(R.id.faceControlPhotoSwitch, settings.faceControlPhotoEnabled) { settings.faceControlPhotoEnabled = it }
        showSwitch(R.id.blockerSwitch, settings.blockerEnabled) { settings.blockerEnabled = it }
        showSwitch(R.id.blockerLockSwitch, settings.blockerLockEnabled) { settings.blockerLockEnabled = it }
        view.findViewById<TextInputEditText>(R.id.apiUriEditText).setText(settings.apiUri)
        // The MACs are stored as a list and shown joined by commas; onStop splits them back.
        view.findViewById<TextInputEditText>(R.id.blockerMacsEditText).setText(settings.blockerMacs.joinToString(","))
        // The chat ids come from the view model, not from AppSettings, and are saved back through
        // the view model in onStop.
        view.findViewById<TextInputLayout>(R.id.chatIdsLayout).editText!!.setText(settingsViewModel.telegramChatIds.joinToString(","))
        view.findViewById<Slider>(R.id.temperatureSlider).apply {
            // The value is set before the listener is added, as with the other sliders, so showing
            // it causes no write.
            value = settings.temperatureLimit
            addOnChangeListener { _, value, _ -> settings.temperatureLimit = value }
        }
        form.linearLayout13.setOnClickListener {
            LanguageDialogFragment().show(requireActivity().supportFragmentManager, "LanguageSheet")
        }
        // Opens the PIN change screen through this fragment's NavController.
        form.appCompatButton5.setOnClickListener { findNavController().navigate(R.id.pinCodeChangeFragment) }
        // Rechecks the paid switches on each status change. The direct call below sets them now,
        // before the observer first runs once the view is started.
        paidFunViewModel.statusLiveData.observe(viewLifecycleOwner) { refreshSwitches() }
        refreshSwitches()
    }

    override fun onStop() {
        super.onStop()
        // The coefficient reaches AppSettings only here, because its listener keeps it in memory.
        settings.faceControlCoefficient = coefficient.element
        val view = requireView()
        settings.apiUri = view.findViewById<TextInputEditText>(R.id.apiUriEditText).text.toString().trim()
        // For example, "x, ,y" gives [x, y]: each item is trimmed and blank items are dropped.
        settings.blockerMacs = view.findViewById<TextInputEditText>(R.id.blockerMacsEditText).text.toString()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The whole layout is handed over for the view model to read the ids from.
        settingsViewModel.updateTelegramChatIds(listOf(view.findViewById<TextInputLayout>(R.id.chatIdsLayout)))
        settingsViewModel.setExcessValue(form.excessEditText.text.toString())
        // The form's face distance is the sensitivity slider's setting.
        form.slider2.value = binding.sensitivitySlider.value
        // Saved last, after the excess value and slider2 are brought up to date, so the saved form
        // carries both.
        settingsViewModel.saveSettings(form)
    }

    /** The form with the stored values, as saveSettings writes them back; the rows only the med flavour reads are hidden. */
    private fun showForm() {
        // Fills every form field from the view model before the unused rows are hidden.
        showStoredSettings(form, settingsViewModel)
        // Shows the English label when the stored language is "en"; any other language keeps the
        // layout's text.
        if (settingsViewModel.language == "en") form.textView30.setText(StyleIds.languageEnglish)
        // These two rows are made visible whatever showStoredSettings left them as.
        form.linearLayout23.visibility = View.VISIBLE
        form.linearLayout11.visibility = View.VISIBLE
        // The form's first child is used to reach the view placed just before recyclerView.
        val column = form.root.getChildAt(0) as ViewGroup
        // For slider2, slider3 and apiScoreEt the surrounding rows are hidden rather than the
        // fields. slider2 stays in the form, so it is still set in onStop and saved.
        listOf(
            form.textView31, form.textView26, form.textView33, form.copyTextView, form.linearLayout1,
            form.slider2.parent as View, form.slider3.parent as View, form.apiScoreEt.parent.parent as View,
            form.linearLayout18, form.linearLayout14, form.saveToGalleryRow, form.addButton,
            form.removeButton, form.checkBox, form.inputLayout2, form.recyclerView,
            column.getChildAt(column.indexOfChild(form.recyclerView) - 1), form.appCompatButton2,
            form.appCompatButton9, form.appCompatButton3, form.appCompatButton4, form.appCompatButton7,
            form.appCompatButton8, form.appCompatButton1, form.appCompatButton10
        ).forEach { it.visibility = View.GONE }
    }

    /** A switch the form lacks: shows the stored value and stores each change. */
    private fun showSwitch(id: Int, stored: Boolean, store: (Boolean) -> Unit) =
        requireView().findViewById<MaterialSwitch>(id).apply {
            // The checked state is set before the listener is added, so showing the stored value
            // does not store it again.
            isChecked = stored
            setOnCheckedChangeListener { _, checked -> store(checked) }
        }

    /** As the med settings do it: a paid switch is usable only while its function is paid. */
    private fun refreshSwitches() {
        // Comparing with true treats a value not yet loaded (null) as unpaid, so the switch stays
        // disabled.
        form.materialSwitch11.isEnabled = paidFunViewModel.enabledLiveData.value == true
        form.materialSwitch8.isEnabled = paidFunViewModel.recognitionLiveData.value == true
        form.materialSwitch7.isEnabled = paidFunViewModel.authLiveData.value == true
        requireView().findViewById<View>(R.id.changeModeSwitch).isEnabled = paidFunViewModel.changeModeAvailable.value == true
        requireView().findViewById<View>(R.id.autoStartSwitch).isEnabled = paidFunViewModel.autoStartAvailable.value == true
        requireView().findViewById<View>(R.id.videoRecordSwitch).isEnabled = paidFunViewModel.sendVideoEnabled.value == true
    }

    private fun showDirection(direction: String) {
        // Shows the exit label for "exit" and the entry label for any other value.
        binding.directionText.text = if (direction == "exit") "Направление: выход" else "Направление: вход"
    }

    /** Two check boxes, enter and exit: a tap applies that direction and closes the dialog. */
    private fun showDirectionDialog() {
        val cards = CheckableCardBinding.inflate(layoutInflater, null, false)
        cards.firstCheckBox.text = "Вход"
        cards.secondCheckBox.text = "Выход"
        // Exactly one box starts ticked: entry, unless the stored value is "exit".
        cards.firstCheckBox.isChecked = settings.skudDir != "exit"
        cards.secondCheckBox.isChecked = settings.skudDir == "exit"
        // The dialog is created but not shown yet, so both click handlers can close over it.
        val dialog = MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog)
            .setView(cards.root)
            .create()
        // Each box's tap runs in lifecycleScope with the dialog, both boxes and this fragment, so
        // the work is cancelled along with the fragment.
        cards.firstCheckBox.setOnClickListener {
            lifecycleScope.launch {
                EnterDismissCoroutine(dialog, cards.firstCheckBox, cards.secondCheckBox, this@TerminalSettingsFragment)
                    .applyAndDismiss()
            }
        }
        cards.secondCheckBox.setOnClickListener {
            lifecycleScope.launch {
                ExitDismissCoroutine(dialog, cards.firstCheckBox, cards.secondCheckBox, this@TerminalSettingsFragment)
                    .applyAndDismiss()
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * getBinding throws if it is called before onCreateView has set the binding.
         */
        @JvmStatic
        fun getBinding(fragment: TerminalSettingsFragment) = fragment.binding

        @JvmStatic
        fun getPaidFunViewModel(fragment: TerminalSettingsFragment) = fragment.paidFunViewModel

        @JvmStatic
        fun getBleViewModel(fragment: TerminalSettingsFragment) = fragment.bleViewModel

        /**
         * The three slider handlers store the new value at once, whether or not the user moved the
         * slider.
         */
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
            // Only the in-memory cell and the label change here; AppSettings gets the value in
            // onStop. For example, 2.0 shows values[1].
            owner.element = value
            label.text = values[value.toInt() - 1]
        }

        /** Saves the direction and ticks only its box. */
        @JvmStatic
        fun applyDirection(enter: MaterialCheckBox, exit: MaterialCheckBox, fragment: TerminalSettingsFragment, direction: String) {
            // The direction is stored at once. A value other than "enter" or "exit" leaves both
            // boxes unticked.
            fragment.settings.skudDir = direction
            enter.isChecked = direction == "enter"
            exit.isChecked = direction == "exit"
            // Also refreshes the direction label on the settings screen.
            fragment.showDirection(direction)
        }

        /** The paid functions were renewed: they apply after a restart of the app. */
        @JvmStatic
        fun showResetDialog(fragment: TerminalSettingsFragment) {
            // The positive button restarts the app process through ProcessPhoenix, so the renewed
            // functions load at startup; the negative button only closes the dialog.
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
