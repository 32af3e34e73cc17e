/*
 * Runs the settings screen: it shows stored values from SettingsViewModel in a SettingsFormBinding
 * form, writes most toggles and sliders straight to the "settings" SharedPreferences as they
 * change, and saves the whole form through saveSettings in onResume and onStop. The lifecycle
 * order matters. onCreate takes the context, the activity-scoped view models and the backup
 * launchers. onCreateView inflates the binding. onViewCreated fills the form, builds the Telegram
 * chat ID fields and wires every listener. PaidFunViewModel decides which switches are enabled,
 * and refreshSwitches runs again on each status change. The three auth switches act as one radio
 * group through applyAuthMode. Backup import, backup export and reset all end in a process
 * restart.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.processphoenix.ProcessPhoenix

import adapters.MedStepAdapter
import app.res.DrawableIds
import app.res.DrawableRes
import app.res.LayoutIds
import app.res.StyleIds
import app.res.ThemeIds
import app.ui.binding.SettingsFormBinding
import app.settings.LanguageDialogFragment
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import app.core.SnackbarHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.DatabaseBackupManager

import auth.AuthMode

import com.google.android.material.transition.MaterialFadeThrough

import viewmodels.BleViewModel
import viewmodels.PaidFunViewModel
import java.util.ArrayList

/**
 * Экран настроек.
 */
class MedSettingsFragment : Fragment() {

    /**
     * Set in onCreate and used by restartApp, the backup manager and the dialogs, so these do not
     * need a live view.
     */
    private lateinit var appContext: Context
    private lateinit var hostActivity: Activity

    // ViewModel и UI
    internal lateinit var medSettingsViewModel: SettingsViewModel
    /**
     * Scoped to the activity, so this screen reads the same connected device that other screens
     * hold; it is set in onCreateView before any observer is attached.
     */
    internal lateinit var bleViewModel: BleViewModel
    internal lateinit var binding: SettingsFormBinding
    private val tag = "TerminalSettingsFragment"
    /**
     * Scoped to the activity; a value of true in its LiveData enables the matching switch in
     * refreshSwitches, and null counts as false.
     */
    internal lateinit var paidFunViewModel: PaidFunViewModel

    /**
     * The order gives the spinner positions: position 0 stores "NO" and position 1 stores "NC"
     * under the "relay_mode" preference.
     */
    internal val relayModes = arrayOf("NO","NC")
    /**
     * Holds one TextInputLayout for each chat ID row in linearLayout12, in display order;
     * updateTelegramChatIds reads the list on resume and stop, and the add and remove handlers
     * keep it in step with the views.
     */
    private lateinit var chatIdEditTexts: ArrayList<TextInputLayout>

    /**
     * Both launchers are registered in onCreate because registerForActivityResult must be called
     * before the fragment is started; their callbacks are exportBackup and importBackup.
     */
    private lateinit var exportLauncher: ActivityResultLauncher<String>
    private lateinit var importLauncher: ActivityResultLauncher<String>

    /**
     * Replaces any earlier touch listener on the view; because onPressAnimation returns false,
     * taps still reach the view's own click handling.
     */
    private fun attachPressAnimation(view: View) {
        view.setOnTouchListener(::onPressAnimation)
    }

    /**
     * Scales the view up to 1.2 on press and back to 1.0 on release or cancel; it returns false so
     * the event is not consumed and the click listener still fires.
     */
    private fun onPressAnimation(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> animatePress(view, 1.2f) // старт анимации (увеличение)
            MotionEvent.ACTION_UP -> animatePress(view, 1.0f)   // отпускание (возврат)
            MotionEvent.ACTION_CANCEL -> animatePress(view, 1.0f) // отмена нажатия
        }
        return false
    }

    /**
     * Each ObjectAnimator here has one target value, so it animates from the current scale. A
     * release during the grow animation therefore starts shrinking from wherever the view has
     * reached, over 100 ms.
     */
    private fun animatePress(view: View, value: Float) {
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", value) // анимация по ширине
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", value) // по высоте
        AnimatorSet().apply {
            duration = 100
            playTogether(scaleX, scaleY)
            start()
        }
    }

    /**
     * Makes materialSwitch4, materialSwitch8 and materialSwitch7 exclusive: it checks one and
     * clears the other two. For example, CARD gives 4 on and 8 and 7 off. Each real change fires
     * the checked-change listener from onViewCreated, which writes the preference and updates
     * layout visibility; setting a switch to the value it already has fires nothing. Any other
     * mode is treated like NO_AUTH.
     */
    private fun applyAuthMode(mode: AuthMode) {
        when (mode) {
            AuthMode.CARD -> { // режим СКУД
                binding.materialSwitch4.isChecked = true
                binding.materialSwitch8.isChecked = false
                binding.materialSwitch7.isChecked = false
            }
            AuthMode.RECOG -> {
                binding.materialSwitch8.isChecked = true
                binding.materialSwitch4.isChecked = false
                binding.materialSwitch7.isChecked = false
            }
            AuthMode.NO_AUTH -> {
                binding.materialSwitch7.isChecked = true
                binding.materialSwitch8.isChecked = false
                binding.materialSwitch4.isChecked = false
            }
            else -> {
                binding.materialSwitch7.isChecked = true
                binding.materialSwitch8.isChecked = false
                binding.materialSwitch4.isChecked = false
            }
        }
    }

    /**
     * The checkbox visibility is set first because the second assignment reads it. Example:
     * materialSwitch11 is enabled but off, so the checkbox becomes GONE, and linearLayout9 becomes
     * GONE even if the checkbox is still checked.
     */
    private fun updateSubVisibility() {
        binding.checkBox.visibility =
            if (binding.materialSwitch11.isEnabled && binding.materialSwitch11.isChecked) View.VISIBLE else View.GONE
        binding.linearLayout9.visibility =
            if (binding.checkBox.isChecked && binding.checkBox.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Any exception while building or showing the dialog is swallowed, for instance requireContext
     * throwing when the fragment is no longer attached. The positive button calls openApkDownload
     * with false.
     */
    private fun showDownloadPrompt() {
        try {
            MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog).apply {
                setTitle(StyleIds.downloadPromptTitle)
                setMessage(StyleIds.downloadPromptMessage)
                setPositiveButton(StyleIds.downloadAction) { _, _ -> openApkDownload(false) }
                setNegativeButton(StyleIds.cancel) { dialog, _ -> dialog.dismiss() }
                create().show()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Same dialog pattern as showDownloadPrompt but with update texts; the positive button passes
     * true to openApkDownload.
     */
    private fun showUpdatePrompt() {
        // Диалог с кнопкой перехода к загрузке
        try {
            MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog).apply {
                setTitle(StyleIds.updatePromptTitle)
                setMessage(StyleIds.updatePromptMessage)
                setPositiveButton(StyleIds.downloadAction) { _, _ ->
                    openApkDownload(true)
                }
                setNegativeButton(StyleIds.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                create().show()
            }
        } catch (e : Exception) {

        }
    }

    /**
     * Builds an ACTION_VIEW intent for one of two fixed APK addresses and hands it to
     * startActivity, so the device's browser or another viewer app handles the download.
     */
    @SuppressLint("UseKtx")
    private fun openApkDownload(isUpdate : Boolean) {
        // isTerminalMode selects which package the browser opens.
        val intent = if (SplashActivity.isTerminalMode) {
            Intent(Intent.ACTION_VIEW,
                "https://updates.example/app/App-Terminal.apk".toUri())
        } else {
            Intent(Intent.ACTION_VIEW,
                "https://updates.example/app/App.apk".toUri())
        }
        startActivity(intent)
    }

    /**
     * A switch counts only when it is both enabled and checked. Example: materialSwitch4 is
     * checked but disabled because the paid auth feature is off, and the other two are off, so
     * authDependentLayout is GONE.
     */
    private fun updateLayoutVisibility() {
        val codeEnabled  = binding.materialSwitch4.isEnabled && binding.materialSwitch4.isChecked
        val cameraEnabled = binding.materialSwitch8.isEnabled && binding.materialSwitch8.isChecked
        val emulateEnabled = binding.materialSwitch7.isEnabled && binding.materialSwitch7.isChecked
        binding.authDependentLayout.visibility =
            if (codeEnabled || cameraEnabled || emulateEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Runs on the main dispatcher in a scope that is not tied to the fragment lifecycle. It calls
     * onResume directly so that the chat IDs and the form are saved, waits 100 ms, then
     * ProcessPhoenix restarts the whole process. appContext is used because the fragment may
     * already be detached by then.
     */
    private fun restartApp() {
        CoroutineScope(Dispatchers.Main).launch {
            onResume()
            delay(100)
            ProcessPhoenix.triggerRebirth(appContext)
        }
    }

    // --- Обработчики и вспомогательные методы ---

    private fun updateSwitchDependents() {
        // linearLayout21 follows materialSwitch11 being both enabled and checked; both branches
        // then recompute the checkbox and linearLayout9 so that nested rows hide along with their
        // parent.
        if (binding.materialSwitch11.isEnabled && binding.materialSwitch11.isChecked) {
            binding.linearLayout21.visibility = View.VISIBLE
            updateSubVisibility()
        } else {
            binding.linearLayout21.visibility = View.GONE
            updateSubVisibility()
        }
    }

    /**
     * Reads the current LiveData values, where only true enables a switch. materialSwitch9 and
     * materialSwitch5 both follow featureLiveData, materialSwitch4 and materialSwitch7 both follow
     * authLiveData, and materialSwitch8 follows recognitionLiveData. Every enabled flag is set
     * before the visibility helpers run because they read isEnabled.
     */
    private fun refreshSwitches() {
        val togglePayBtn = paidFunViewModel.enabledLiveData.value == true
        binding.materialSwitch11.isEnabled = togglePayBtn
        // Runs right after materialSwitch11's enabled flag changes, so a paid-off Telegram switch
        // hides its dependent rows at once.
        updateSwitchDependents()

        val toggleSaveGallery = paidFunViewModel.featureLiveData.value == true
        binding.materialSwitch9.isEnabled = toggleSaveGallery

        val toggleFewPhotos = paidFunViewModel.featureLiveData.value == true
        binding.materialSwitch5.isEnabled = toggleFewPhotos

        val modeAuthPhoto = paidFunViewModel.authLiveData.value == true
        binding.materialSwitch4.isEnabled = modeAuthPhoto

        val modeRecog = paidFunViewModel.recognitionLiveData.value == true
        binding.materialSwitch8.isEnabled = modeRecog

        val modeNoAuth = paidFunViewModel.authLiveData.value == true
        binding.materialSwitch7.isEnabled = modeNoAuth

        // Auto sync stays usable while at least one auth mode is available. Example: recognition
        // true, auth false gives materialSwitch8 enabled, so materialSwitch2 is enabled.
        val modesEnabled = binding.materialSwitch8.isEnabled || binding.materialSwitch4.isEnabled || binding.materialSwitch7.isEnabled
        binding.materialSwitch2.isEnabled = modesEnabled

        // Runs last, so authDependentLayout reflects the enabled flags just set above.
        updateLayoutVisibility()
    }

    /**
     * Creates one chat ID row styled like inputLayout2 and uses the index as its view id. As a
     * side effect it appends the row to chatIdEditTexts, so every caller must also add the row to
     * linearLayout12 to keep the list and the views in step.
     */
    private fun createChatIdField(index: Int, chatId: String = ""): TextInputLayout {
        val textInputLayout = TextInputLayout(binding.inputLayout2.context)
        val chatUid = TextInputEditText(textInputLayout.context)
        chatUid.isSingleLine = true
        chatUid.setText(chatId)

        textInputLayout.id = index

        // Converts 16 dp to pixels for all four corners; at a density of 2.0 that gives 32 px.
        val cornerRadius = dpToPx(16f,requireContext())
        textInputLayout.setBoxCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        textInputLayout.hint = "Telegram Chat ID"
        textInputLayout.setHintTextColor(binding.inputLayout2.hintTextColor)
        textInputLayout.setCursorColor(binding.inputLayout2.cursorColor)
        textInputLayout.setBoxStrokeColor(binding.inputLayout2.boxStrokeColor)

        textInputLayout.addView(chatUid)
        // This must follow addView: a new view has no layoutParams until it is added to a parent.
        // At a density of 3.0, 56 dp sets a height of 168 px.
        chatUid.layoutParams.height = dpToPx(56f,requireContext()).toInt()
        chatIdEditTexts.add(textInputLayout)

        return textInputLayout
    }

    /**
     * The adapter works on the view model's medSteps list, and its toggle and move callbacks
     * report straight back to setMedStepEnabled and swapMedSteps. The touch helper is attached
     * only after the adapter and layout manager are set on the RecyclerView.
     */
    private fun setupMedSteps() {
        val adapter = MedStepAdapter(
            medSettingsViewModel.medSteps,
            { pos, checked -> medSettingsViewModel.setMedStepEnabled(pos, checked) },
            { from, to -> medSettingsViewModel.swapMedSteps(from, to) }
        )
        val callback = SwipeReorderCallback(adapter, this)
        val touchHelper = ItemTouchHelper(callback)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(appContext)
        touchHelper.attachToRecyclerView(binding.recyclerView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the activity as the store owner, so this is the same BleViewModel instance other
        // fragments of that activity get.
        bleViewModel = ViewModelProvider(requireActivity())[BleViewModel::class.java]
        binding = SettingsFormBinding.inflate(inflater, container, false)
        // These rows are shown only with isTerminalMode. Otherwise they keep their layout visibility.
        if (SplashActivity.isTerminalMode) {
            binding.linearLayout17.visibility = View.VISIBLE
            binding.linearLayout23.visibility = View.VISIBLE
            binding.linearLayout11.visibility = View.VISIBLE
            binding.linearLayout25.visibility = View.VISIBLE
            binding.appCompatButton6.visibility = View.VISIBLE
        }
        // Only the view is built here; filling it and wiring listeners waits for onViewCreated.
        return binding.root
    }

    /**
     * Saves the chat IDs and the whole form each time it runs, including the direct calls from
     * restartApp and the footer navigation handlers. It then keeps the screen on while any auth
     * mode is both checked and enabled. Example: materialSwitch8 is checked and enabled, so
     * FLAG_KEEP_SCREEN_ON is added to the host window.
     */
    override fun onResume() {
        super.onResume()
        medSettingsViewModel.updateTelegramChatIds(chatIdEditTexts)
        medSettingsViewModel.saveSettings(binding)

        val keepScreenOn = when {
            binding.materialSwitch4.isChecked && binding.materialSwitch4.isEnabled -> true
            binding.materialSwitch8.isChecked && binding.materialSwitch8.isEnabled -> true
            binding.materialSwitch7.isChecked && binding.materialSwitch7.isEnabled -> true
            else -> false
        }
        requireActivity().window.apply {
            if (keepScreenOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Saves again here so that edits made since the last resume survive when the screen leaves the
     * foreground.
     */
    override fun onStop() {
        super.onStop()
        medSettingsViewModel.updateTelegramChatIds(chatIdEditTexts)
        medSettingsViewModel.saveSettings(binding)
    }

    /**
     * Stored values are written into the form before any listener is attached, so filling the form
     * does not fire the handlers that write preferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every per-switch handler below receives this same "settings" preferences file, the one
        // the SettingsViewModelFactory wraps in onCreate.
        val prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

        showStoredSettings(binding, medSettingsViewModel)

        // Set before the TextWatcher is attached, so showing the stored score does not send it
        // back through setApiScore.
        binding.apiScoreEt.setText(medSettingsViewModel.apiScore.toString())

        // The list must exist before createChatIdField appends to it in the loop below; a fresh
        // list also drops rows left from an earlier view of this fragment.
        chatIdEditTexts = ArrayList()
        // Only "ru" and "en" change the label; any other language code leaves textView30 with its
        // layout text.
        when (medSettingsViewModel.language) {
            "ru" -> binding.textView30.setText(StyleIds.languageRussian)
            "en" -> binding.textView30.setText(StyleIds.languageEnglish)
        }
        setupMedSteps()
        updateLayoutVisibility()
        updateSwitchDependents()

        Log.d("DDD1", "Telegram chat: ${medSettingsViewModel.telegramChatIds}")
        // Rebuilds one row per stored chat ID, using each ID's position as the row's view id.
        medSettingsViewModel.telegramChatIds.forEachIndexed { idx, chatId ->
            binding.linearLayout12.addView(createChatIdField(idx, chatId))
        }

        attachPressAnimation(binding.addButton)
        attachPressAnimation(binding.removeButton)

        // Each new device emission attaches fresh observers to that device's serial number and
        // address; all of them stop with the view lifecycle.
        bleViewModel.deviceLiveData.observe(viewLifecycleOwner) { dev ->
            dev.serialNumber.observe(viewLifecycleOwner) { serial ->
                binding.textView31.text = "Серийный номер: $serial"
            }
            dev.address.observe(viewLifecycleOwner) { v ->
                binding.textView26.text = "MAC: $v"
            }
        }

        // Each paid-function status change recomputes which switches are enabled, because the
        // enabled state is read from the other LiveData values, not from the status itself.
        paidFunViewModel.statusLiveData.observe(viewLifecycleOwner) { _ ->
            Log.i("DDD1", "Entered to statuschanged flag")
            Log.i("DDD1", "${paidFunViewModel.enabledLiveData.value}")
            refreshSwitches()
        }
        // Runs once right away so the switches are correct even before statusLiveData emits.
        refreshSwitches()

        binding.copyTextView.setOnClickListener(::onCopyClick)
        binding.addButton.setOnClickListener { onAddChatIdClick(it) }
        binding.removeButton.setOnClickListener { onRemoveChatIdClick(it) }

        binding.materialSwitch11.setOnCheckedChangeListener{btn, isChecked ->
            onTelegramSwitchChanged(btn, isChecked)
        }
        binding.checkBox.setOnCheckedChangeListener { btn, isChecked ->
            onCheckBoxChanged(btn, isChecked)
        }

        // For the three auth switches these listeners fire on every checked change, including
        // those made by applyAuthMode, and record the new state.
        binding.materialSwitch4.setOnCheckedChangeListener{btn, isChecked ->
            onCardAuthChanged(prefs, btn, isChecked)
        }
        binding.materialSwitch8.setOnCheckedChangeListener{btn, isChecked ->
            onRecognitionChanged(prefs, btn, isChecked)
        }
        binding.materialSwitch7.setOnCheckedChangeListener{btn, isChecked ->
            onNoAuthChanged(prefs, btn, isChecked)
        }

        binding.appCompatButton2.setOnClickListener { onNavigateOnClick(it) }
        binding.appCompatButton6.setOnClickListener(::onExitClick)
        binding.linearLayout13.setOnClickListener(::onLanguageClick)
        binding.appCompatButton5.setOnClickListener(::onViewFooterClick)
        binding.appCompatButton8.setOnClickListener(::onImportClick)
        binding.appCompatButton7.setOnClickListener(::onExportClick)
        binding.appCompatButton10.setOnClickListener { onResetClick(it) }
        binding.linearLayout25.setOnClickListener(::onFooterNavigateClick)

        binding.linearLayout18.setOnClickListener(::onCardRowClick)
        binding.linearLayout24.setOnClickListener(::onSwitch10Click)
        binding.saveToGalleryRow.setOnClickListener(::onSwitch9Click)
        binding.linearLayout14.setOnClickListener(::onSwitch5Click)
        // Row taps and direct switch taps get separate handlers. A direct tap has already toggled
        // the switch before its click listener runs, while a row tap must change the switch
        // itself.
        binding.linearLayout1.setOnClickListener { onCardAuthRowClick(prefs, it) }
        binding.materialSwitch4.setOnClickListener { onCardAuthClick(prefs, it) }
        binding.linearLayout4.setOnClickListener { onRecognitionRowClick(prefs, it) }
        binding.materialSwitch8.setOnClickListener { onRecognitionClick(prefs, it) }
        binding.linearLayout3.setOnClickListener { onNoAuthRowClick(prefs, it) }
        binding.materialSwitch7.setOnClickListener { onNoAuthClick(prefs, it) }
        binding.linearLayout6.setOnClickListener { onAutoSyncRowClick(prefs, it) }
        binding.materialSwitch2.setOnClickListener { onAutoSyncClick(prefs, it) }
        binding.linearLayout5.setOnClickListener { onAutoSkudRowClick(prefs, it) }
        binding.materialSwitch1.setOnClickListener { onAutoSkudClick(prefs, it) }
        binding.linearLayout7.setOnClickListener { onAutoTelegramRowClick(prefs, it) }
        binding.materialSwitch3.setOnClickListener { onAutoTelegramClick(prefs, it) }
        binding.linearLayout23.setOnClickListener { onMirrorRowClick(prefs, it) }
        binding.materialSwitch12.setOnClickListener { onMirrorClick(prefs, it) }
        binding.linearLayout11.setOnClickListener { onHideStatusBarsRowClick(prefs, it) }

        binding.materialSwitch6.setOnClickListener { onHideStatusBarsClick(prefs, it) }

        // Slider listeners fire on programmatic changes as well as user drags, and each change
        // writes the preference at once.
        binding.slider6.addOnChangeListener { slider, value, fromUser ->
            saveSleepTime(prefs, slider, value, fromUser)
        }
        binding.slider2.addOnChangeListener { slider, value, fromUser ->
            saveFaceDist(prefs, slider, value, fromUser)
        }
        // savePageCount truncates the slider value toward zero, so 7.9 is stored as 7.
        binding.slider4.addOnChangeListener { slider, value, _ ->
            savePageCount(prefs, slider, value)
        }


        // Each edit passes the full current text to setApiScore; how it is parsed, including empty
        // text, is up to the view model.
        binding.apiScoreEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                medSettingsViewModel.setApiScore(binding.apiScoreEt.text.toString())
            }
        })
        // The raw text is stored in excessValue with no parsing, so an empty field stores an empty
        // string.
        binding.excessEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                medSettingsViewModel.excessValue = binding.excessEditText.text.toString()
            }
        })
        binding.appCompatButton3.setOnClickListener(::onPaidFunClick)
        binding.appCompatButton4.setOnClickListener(::onPaidFunResultClick)
        binding.appCompatButton9.setOnClickListener(::onNavigateClick)
        binding.appCompatButton1.setOnClickListener(::onNetworkClick)
        binding.linearLayout17.setOnClickListener(::onSpinnerClick)

        // The spinner items come straight from relayModes, so a selected position maps back to the
        // same string.
        val adapter = ArrayAdapter(requireContext(), LayoutIds.spinnerItem, relayModes)
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        binding.appCompatSpinner.adapter = adapter
        // The stored value defaults to "NO". A value that is neither "NO" nor "NC" leaves the
        // spinner at position 0 without rewriting the preference.
        when (prefs.getString("relay_mode","NO")) {
            "NO" -> binding.appCompatSpinner.setSelection(0)
            "NC" -> binding.appCompatSpinner.setSelection(1)
        }
        // Spinner usually reports its initial selection to this listener after layout, which
        // writes the same value back to "relay_mode".
        binding.appCompatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                prefs.edit().putString("relay_mode",relayModes[position]).apply()
            }
        }
    }

    // Преобразование единиц измерения в пиксели
    private fun dpToPx(dp: Float, context: Context): Float {
        // Multiplies by the display density; for example, 16 dp at a density of 2.75 gives 44 px.
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Runs before any view exists. Transitions, view models and result launchers are all set up
     * here, and later lifecycle methods depend on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = requireContext()
        hostActivity = requireActivity()
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
        reenterTransition = MaterialFadeThrough()

        val prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val settingsFactory = SettingsViewModelFactory(prefs)
        // The factory builds SettingsViewModel around the "settings" preferences; scoping it to
        // the activity lets other fragments share the same settings object.
        medSettingsViewModel = ViewModelProvider(requireActivity(), settingsFactory)[SettingsViewModel::class.java]
        paidFunViewModel = ViewModelProvider(requireActivity())[PaidFunViewModel::class.java]

        // CreateDocument asks the user for a new zip file, using the name passed at launch;
        // GetContent lets the user pick an existing file of the type passed at launch. Both return
        // null when the picker is cancelled.
        exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri -> exportBackup(uri) }
        importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> importBackup(uri) }
    }

    /**
     * Shows or hides linearLayout9 from the checkbox alone; updateSubVisibility applies the fuller
     * rule when materialSwitch11 changes.
     */
    private fun onCheckBoxChanged(btn: CompoundButton, isChecked: Boolean) {
        binding.linearLayout9.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    /**
     * A null uri means the user cancelled the picker, so the pending launcher flag set in
     * showBackupDialog is cleared. A successful export restarts the app; a failed one shows an
     * error snackbar and stays on this screen.
     */
    private fun exportBackup(uri: Uri?) {
        val backupManager = DatabaseBackupManager(appContext)
        uri?.let {
            if (!backupManager.exportAllToZip(uri)) {
                SnackbarHelper.showMessage(
                    requireActivity(),
                    "Ошибка экспорта Базы Данных сотрудников",
                    DrawableRes.errorIcon
                )
            } else {
                restartApp()
            }
        } ?: run {
            MainActivity.setLauncherPending(false)
        }
    }

    /**
     * Mirrors exportBackup. A new manager reads the chosen zip, and only a successful import leads
     * to the process restart.
     */
    private fun importBackup(uri: Uri?) {
        val backupManager = DatabaseBackupManager(appContext)
        uri?.let {
            if (!backupManager.importAllFromZip(uri)) {
                SnackbarHelper.showMessage(
                    requireActivity(),
                    "Ошибка импорта Базы Данных сотрудников",
                    DrawableRes.errorIcon
                )
            } else {
                restartApp()
            }
        } ?: run {
            MainActivity.setLauncherPending(false)
        }
    }

    // Обработка нажатия кнопки *Навигации* (navigate): возврат по стеку и переход.
    private fun onNavigateOnClick(view: View) {
        // Pops back to popUpTarget but keeps it on the stack, since inclusive is false, then
        // navigates forward from there.
        findNavController().popBackStack(DrawableIds.popUpTarget, false)
        findNavController().navigate(DrawableIds.navigateOnTarget)
    }

    // Обработка нажатия кнопки *Выйти*
    private fun onExitClick(view: View) {
        // Sets the device manager locks, if a manager exists, then kills this app's own process;
        // nothing after this line runs.
        SplashActivity.deviceManager?.setStatusBarLocked(true)
        SplashActivity.deviceManager?.setNavigationLocked(true)
        SplashActivity.deviceManager?.setScreenLocked(false)
        Process.killProcess(Process.myPid())
    }

    // Обработка нажатия поля *Язык*
    private fun onLanguageClick(view: View) {
        // Shows the language sheet in the activity's fragment manager under the tag
        // "LanguageSheet".
        LanguageDialogFragment().apply {
            show(this@MedSettingsFragment.requireActivity().supportFragmentManager, "LanguageSheet")
        }
    }

    // Обработка нажатия кнопки в нижней панели
    private fun onViewFooterClick(view: View) {
        // Navigates first, then calls onResume directly so that the form is saved right away.
        findNavController().navigate(DrawableIds.viewFooterTarget)
        onResume()
    }

    // Обработка нажатия кнопки *Импорт*
    private fun onImportClick(view: View) {
        showBackupDialog(appContext, true)
    }

    // Обработка нажатия кнопки *Экспорт*
    private fun onExportClick(view: View) {
        showBackupDialog(appContext, false)
    }

    /**
     * OK sets the launcher pending flag before opening the picker. Import filters by the zip MIME
     * type, while export suggests the file name "backup.zip". The result then goes to importBackup
     * or exportBackup, which either restart the app or clear the flag on cancel.
     */
    private fun showBackupDialog(context: Context, isImport: Boolean) {
        val builder = MaterialAlertDialogBuilder(context, ThemeIds.alertDialog)
        val backupManager = DatabaseBackupManager(context)
        builder.setTitle(StyleIds.restartTitle)
        builder.setMessage("После импорта/экспорта приложение будет перезапущено")
        builder.setPositiveButton("OK") { _, _ ->
            MainActivity.setLauncherPending(true)
            if (isImport) {
                importLauncher.launch("application/zip")
            } else {
                exportLauncher.launch("backup.zip")
            }
        }
        builder.setNegativeButton(StyleIds.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    // Обработка нажатия кнопки *Сброс*
    private fun onResetClick(view: View) {
        showResetDialog(appContext)
    }

    /** A renewed paid-function request takes effect after a restart. */
    internal fun astraliaPaidFunResult() = showResetDialog(appContext)

    /**
     * The positive button only calls restartApp, which saves the form and restarts the process;
     * this dialog clears no data itself.
     */
    private fun showResetDialog(context: Context) {
        val builder = MaterialAlertDialogBuilder(context, ThemeIds.alertDialog)
        builder.setTitle(StyleIds.restartTitle)
        builder.setMessage(StyleIds.resetMessage)
        builder.setPositiveButton(StyleIds.resetAction) { _, _ ->
            restartApp()
        }
        builder.setNegativeButton(StyleIds.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    // Обработка нажатия кнопки навигации в нижней панели
    private fun onFooterNavigateClick(view: View) {
        // Same pattern as onViewFooterClick: navigate, then save the form through a direct
        // onResume call.
        findNavController().navigate(DrawableIds.footerNavigateTarget)
        onResume()
    }

    /**
     * Selects card mode when materialSwitch11 is enabled; otherwise it shows the unavailable toast
     * and leaves the switches as they are.
     */
    private fun onCardRowClick(view: View) {
        if (binding.materialSwitch11.isEnabled) {
            applyAuthMode(AuthMode.CARD)
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Toggles without checking whether the switch is enabled and writes no preference; the value
     * is saved later through saveSettings.
     */
    private fun onSwitch10Click(view: View) {
        binding.materialSwitch10.isChecked = !binding.materialSwitch10.isChecked
    }

    private fun onSwitch5Click(view: View) {
        if (binding.materialSwitch5.isEnabled) {
            binding.materialSwitch5.isChecked = !binding.materialSwitch5.isChecked
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes card_auth_switch right after applyAuthMode; the checked-change listener may already
     * have written the same value.
     */
    private fun onCardAuthRowClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch4.isEnabled) {
            applyAuthMode(AuthMode.CARD)
            prefs.edit().putBoolean("card_auth_switch", binding.materialSwitch4.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The tap has already toggled the switch. If materialSwitch4 was checked, the tap turns it off
     * and applyAuthMode turns it back on, so a card switch cannot be cleared by tapping it.
     */
    private fun onCardAuthClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch4.isEnabled) {
            applyAuthMode(AuthMode.CARD)
            prefs.edit().putBoolean("card_auth_switch", binding.materialSwitch4.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The row tap flips the switch itself and then stores the new state under "auto_sync".
     */
    private fun onAutoSyncRowClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch2.isEnabled) {
            binding.materialSwitch2.isChecked = !binding.materialSwitch2.isChecked
            prefs.edit().putBoolean("auto_sync", binding.materialSwitch2.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The switch toggled itself before this runs, so only its current state is stored.
     */
    private fun onAutoSyncClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch2.isEnabled) {
            prefs.edit().putBoolean("auto_sync", binding.materialSwitch2.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Not gated by isEnabled: the row always flips materialSwitch3 and stores the result.
     */
    private fun onAutoTelegramRowClick(prefs: SharedPreferences, view: View) {
        binding.materialSwitch3.isChecked = !binding.materialSwitch3.isChecked
        prefs.edit().putBoolean("auto_telegram_resend", binding.materialSwitch3.isChecked).apply()
    }

    private fun onAutoTelegramClick(prefs: SharedPreferences, view: View) {
        prefs.edit().putBoolean("auto_telegram_resend", binding.materialSwitch3.isChecked).apply()
    }

    /**
     * Same as the Telegram resend row, but for materialSwitch1 under "auto_skud_resend".
     */
    private fun onAutoSkudRowClick(prefs: SharedPreferences, view: View) {
        binding.materialSwitch1.isChecked = !binding.materialSwitch1.isChecked
        prefs.edit().putBoolean("auto_skud_resend", binding.materialSwitch1.isChecked).apply()
    }

    private fun onAutoSkudClick(prefs: SharedPreferences, view: View) {
        prefs.edit().putBoolean("auto_skud_resend", binding.materialSwitch1.isChecked).apply()
    }

    /**
     * Selecting no-auth through the row clears the card and recognition switches via
     * applyAuthMode.
     */
    private fun onNoAuthRowClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch7.isEnabled) {
            applyAuthMode(AuthMode.NO_AUTH)
            prefs.edit().putBoolean("no_auth_switch", binding.materialSwitch7.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onNoAuthClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch7.isEnabled) {
            applyAuthMode(AuthMode.NO_AUTH)
            prefs.edit().putBoolean("no_auth_switch", binding.materialSwitch7.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Acts only when recognition is not already on, so tapping the row while it is checked changes
     * nothing.
     */
    private fun onRecognitionRowClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch8.isEnabled) {
            val prevChecked = binding.materialSwitch8.isChecked
            if (!prevChecked) {
                applyAuthMode(AuthMode.RECOG)
                prefs.edit().putBoolean("recognition_switch", binding.materialSwitch8.isChecked).apply()
            }
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * As with the card switch, tapping a checked recognition switch toggles it off and
     * applyAuthMode turns it back on.
     */
    private fun onRecognitionClick(prefs: SharedPreferences, view: View) {
        if (binding.materialSwitch8.isEnabled) {
            applyAuthMode(AuthMode.RECOG)
            prefs.edit().putBoolean("recognition_switch", binding.materialSwitch8.isChecked).apply()
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Flips the switch and stores it first. Checked unlocks the status bar and navigation and
     * locks the screen; unchecked does the reverse. Each call is skipped when no device manager is
     * set.
     */
    private fun onHideStatusBarsRowClick(prefs: SharedPreferences, view: View) {
        binding.materialSwitch6.isChecked = !binding.materialSwitch6.isChecked
        prefs.edit().putBoolean("hide_status_bars_switch", binding.materialSwitch6.isChecked).apply()
        if (binding.materialSwitch6.isChecked) {
            SplashActivity.deviceManager?.setStatusBarLocked(false)
            SplashActivity.deviceManager?.setNavigationLocked(false)
            SplashActivity.deviceManager?.setScreenLocked(true)
        } else {
            SplashActivity.deviceManager?.setStatusBarLocked(true)
            SplashActivity.deviceManager?.setNavigationLocked(true)
            SplashActivity.deviceManager?.setScreenLocked(false)
        }
    }

    /**
     * Flips the mirror switch from its row and stores "vertical_mirror_switch".
     */
    private fun onMirrorRowClick(prefs : SharedPreferences, view : View) {
        binding.materialSwitch12.isChecked = !binding.materialSwitch12.isChecked
        prefs.edit().putBoolean("vertical_mirror_switch", binding.materialSwitch12.isChecked).apply()
    }

    private fun onMirrorClick(prefs: SharedPreferences, view: View) {
        prefs.edit().putBoolean("vertical_mirror_switch", binding.materialSwitch12.isChecked).apply()
    }

    /**
     * Uses the state the tap has already produced, applies the same lock mapping as the row
     * handler, and stores the preference afterwards.
     */
    private fun onHideStatusBarsClick(prefs: SharedPreferences, view: View) {
        val isChecked = binding.materialSwitch6.isChecked
        if (isChecked) {
            SplashActivity.deviceManager?.setStatusBarLocked(false)
            SplashActivity.deviceManager?.setNavigationLocked(false)
            SplashActivity.deviceManager?.setScreenLocked(true)
        } else {
            SplashActivity.deviceManager?.setStatusBarLocked(true)
            SplashActivity.deviceManager?.setNavigationLocked(true)
            SplashActivity.deviceManager?.setScreenLocked(false)
        }
        prefs.edit().putBoolean("hide_status_bars_switch", isChecked).apply()
    }

    /**
     * Reads slider6 directly instead of the value parameter; the two are equal here. The value is
     * truncated to a Long, so 12.7 becomes 12.
     */
    private fun saveSleepTime(
        prefs: SharedPreferences,
        slider: Slider,
        value: Float,
        fromUser: Boolean
    ) {
        prefs.edit().putLong("sleep_time", binding.slider6.value.toLong()).apply()
    }

    /**
     * Stores the face distance unchanged as a Float, so fractional slider steps are kept.
     */
    private fun saveFaceDist(prefs: SharedPreferences, slider: Slider, value: Float, fromUser: Boolean) {
        prefs.edit().putFloat("face_dist", binding.slider2.value).apply()
    }

    private fun savePageCount(prefs: SharedPreferences, slider: Slider, value: Float) {
        prefs.edit().putLong("page_count", value.toLong()).apply()
    }

    /**
     * Recomputes the Telegram sub-rows each time materialSwitch11 is checked or unchecked.
     */
    private fun onTelegramSwitchChanged(btn: CompoundButton, isChecked: Boolean) {
        updateSwitchDependents()
    }

    /**
     * Recomputes authDependentLayout, then stores card_auth_switch.
     */
    private fun onCardAuthChanged(
        prefs: SharedPreferences,
        btn: CompoundButton,
        isChecked: Boolean
    ) {
        updateLayoutVisibility()
        prefs.edit().putBoolean("card_auth_switch", isChecked).apply()
    }

    private fun onRecognitionChanged(
        prefs: SharedPreferences,
        btn: CompoundButton,
        isChecked: Boolean
    ) {
        updateLayoutVisibility()
        prefs.edit().putBoolean("recognition_switch", isChecked).apply()
    }

    /**
     * Recomputes visibility only when no-auth turns on; the preference is written in both cases.
     */
    private fun onNoAuthChanged(
        prefs: SharedPreferences,
        btn: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) updateLayoutVisibility()
        prefs.edit().putBoolean("no_auth_switch", isChecked).apply()
    }

    private fun onNetworkClick(view: View) {
        showDownloadPrompt()
    }

    /**
     * Allows at most 20 rows. The new row gets the current count as its id, so three rows give the
     * new one id 3; focus moves to it so that the remove button targets it.
     */
    private fun onAddChatIdClick(view: View) {
        if (chatIdEditTexts.size < 20) {
            val textInputLayout = createChatIdField(chatIdEditTexts.size)
            binding.linearLayout12.addView(textInputLayout)
            textInputLayout.requestLayout()
            textInputLayout.requestFocus()
        }
    }

    /**
     * The focused view is the EditText, and its grandparent is taken as the enclosing
     * TextInputLayout to remove. With one row left, that row is cleared instead of removed; with
     * nothing focused, nothing happens.
     */
    private fun onRemoveChatIdClick(view: View) {
        val focusedChild = binding.linearLayout12.findFocus()

        if (chatIdEditTexts.size > 1 && focusedChild != null) {

            val fieldToRemove = focusedChild.parent.parent as TextInputLayout
            chatIdEditTexts.remove(fieldToRemove)

            binding.linearLayout12.removeView(focusedChild.parent.parent as View?)

        } else if (chatIdEditTexts.size == 1 && focusedChild != null) {

            (focusedChild as TextInputEditText).setText("")
        }
    }

    private fun onNavigateClick(view: View) {
        findNavController().navigate(DrawableIds.navigateTarget)
    }

    private fun onSpinnerClick(view: View) {
        binding.appCompatSpinner.performClick()
    }

    /**
     * Disables the button first, then runs the PaidFunResultHandler coroutine body on the main
     * dispatcher with this fragment and the button.
     */
    private fun onPaidFunResultClick(view: View) {
        view.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch(block = PaidFunResultHandler(this, view))
    }

    /**
     * Same pattern with PaidFunEnabler.
     */
    private fun onPaidFunClick(view: View) {
        view.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch(block = PaidFunEnabler(this, view))
    }

    /**
     * Splits the label on single spaces and copies the fifth token. For example, "a b c d XYZ"
     * copies "XYZ". Double spaces produce empty tokens, which shift the index or fail the
     * non-empty check.
     */
    private fun onCopyClick(view: View) {
        val fullText = binding.copyTextView.text
        val parts = fullText.split(" ")
        if (parts.size >= 5 && parts[4].isNotEmpty()) {
            val nonEmptyPart = parts[4]
            val clipboard =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = ClipData.newPlainText("copy text", nonEmptyPart)
            // The cast above gives null if the service is not a ClipboardManager, and then this
            // line throws.
            clipboard!!.setPrimaryClip(clip)
            Toast.makeText(requireContext(), StyleIds.copied, Toast.LENGTH_SHORT).show()
        } else {
            // Показываем сообщение об ошибке
            Toast.makeText(requireContext(), StyleIds.nothingToCopy, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Flips save-to-gallery only when the paid feature enables it; the value is saved later
     * through saveSettings.
     */
    private fun onSwitch9Click(view: View) {
        if (binding.materialSwitch9.isEnabled) {
            binding.materialSwitch9.isChecked = !binding.materialSwitch9.isChecked
        } else {
            Toast.makeText(requireContext(), StyleIds.featureUnavailable, Toast.LENGTH_SHORT).show()
        }
    }
}

/** The form shows the stored settings, as saveSettings writes them back (the med and the terminal settings). */
internal fun showStoredSettings(binding: SettingsFormBinding, settingsViewModel: SettingsViewModel) {
    // Setting isChecked here fires no handlers because onViewCreated calls this before attaching
    // listeners.
    binding.materialSwitch11.isChecked  = settingsViewModel.isTelegramEnabled
    binding.materialSwitch4.isChecked   = settingsViewModel.isCardAuth
    binding.materialSwitch8.isChecked   = settingsViewModel.isRecognition
    binding.materialSwitch7.isChecked   = settingsViewModel.isNoAuth
    binding.materialSwitch9.isChecked   = settingsViewModel.isSaveToGallery
    binding.materialSwitch5.isChecked   = settingsViewModel.isFewPhotos
    binding.materialSwitch10.isChecked   = settingsViewModel.isTelegramLocationEnabled
    binding.materialSwitch12.isChecked   = settingsViewModel.isVerticalMirror
    binding.materialSwitch2.isChecked   = settingsViewModel.isAutoSync
    binding.materialSwitch1.isChecked   = settingsViewModel.isAutoSkudResend
    binding.materialSwitch3.isChecked   = settingsViewModel.isAutoTelegramResend
    binding.materialSwitch6.isChecked   = settingsViewModel.isHideStatusBars

    // The checkbox is restored here, but its visibility and linearLayout9 are set later by
    // updateSwitchDependents.
    binding.checkBox.isChecked         = settingsViewModel.isExcessCheck
    binding.inputEditText4.setText       (settingsViewModel.skudUri)
    binding.inputEditText5.setText       (settingsViewModel.testerMac)
    binding.inputEditText1.setText       (settingsViewModel.additInfo)
    binding.excessEditText.setText       (settingsViewModel.excessValue)

    // Each slider value must fit that slider's range and step, which Material Slider enforces. The
    // mark size is shown multiplied by 10, so a stored 1.5 appears as 15.
    binding.slider3.value = settingsViewModel.markSize * 10
    binding.slider2.value = settingsViewModel.faceDist
    binding.slider1.value = settingsViewModel.blockEntTime
    binding.slider6.value = settingsViewModel.sleepTime
    binding.slider4.value = settingsViewModel.pageCount
    binding.slider5.value = settingsViewModel.resetTime
}
