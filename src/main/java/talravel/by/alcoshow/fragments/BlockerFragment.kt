/*
 * Shows the vehicle blocker's status screen and runs the PIN unlock dialog, both driven by packets
 * read over Bluetooth. onViewCreated registers a listener with BleListenerRegistry and, if the
 * device is connected, asks for the blocker state. Status packets (byte 8 is 0x41 or 0x44) carry a
 * flags word, which resolveState turns into a BlockerState for showState and updateStatusIcons.
 * Response packets (0x81 or 0x84) are routed by a two-byte code to the PIN dialog, to
 * startCountdown with showStatus, or to further device requests. resolvedState and testRequested
 * are shared between these paths, and onDestroyView removes the listener and cancels the timer.
 */
package talravel.by.alcoshow.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.core.AppSettings
import app.core.ConnectionState
import app.ui.binding.CardFormBinding
import app.ui.binding.ProgressItemBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity
import app.bluetooth.BleListenerRegistry
import app.bluetooth.BlockerManager
import app.bluetooth.Device
import app.res.ColorRes
import app.res.DrawableIds
import app.res.DrawableRes
import app.res.PluralIds
import viewmodels.BleViewModel
import java.nio.ByteBuffer
import java.nio.ByteOrder

class BlockerFragment : Fragment() {
    private val viewModel: BleViewModel by activityViewModels()
    /**
     * Listener branches launch their view updates here so they run on Dispatchers.Main; the "0091"
     * branch sets texts directly without launching.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Assigned in onViewCreated and removed in onDestroyView, so onDestroyView depends on
     * onViewCreated having run first.
     */
    private lateinit var bleOnReadListener: (ByteArray) -> Unit
    private var countDownTimer: CountDownTimer? = null
    /**
     * Guards startCountdown against starting a second timer. onTick sets it to true, and onFinish
     * or onDestroyView clears it.
     */
    private var isTimerRunning = false
    private lateinit var binding: ProgressItemBinding
    private lateinit var pinBinding: CardFormBinding
    private lateinit var settings: AppSettings
    private val TAG = "BlockerFragment"
    /**
     * Set from requireContext in onCreateView and used for colors, drawables, sound and vibration.
     */
    private lateinit var context: Context
    /**
     * True once a cancel has been sent to the device, so requestEngineTest and requestTestDelayed
     * send it only once. updateStatusIcons clears it when none of the four high alert bits is set.
     */
    private var testRequested = false
    /**
     * Non-null only while a dialog exists. The dismiss listener resets it, which lets
     * showPinDialog open a new dialog afterwards.
     */
    private var pinDialog: AlertDialog? = null

    /**
     * resolveState never returns ENGINE_ALLOWED or BLOCKER_DISC, so those two values only appear
     * if set by other code.
     */
    enum class BlockerState {
        NO_TESTER,
        WAIT_IGNITION,
        READY_TO_START,
        NEED_TEST,
        ENGINE_ALLOWED,
        PIN_UNBLOCKED,
        TEMP_BLOCKED,
        BLOCKED,
        ENGINE_OFF,
        BLOCKER_DISC
    }

    /**
     * Set on each status packet and read by showStatus in lock mode. Reading it before the first
     * status packet throws UninitializedPropertyAccessException.
     */
    private lateinit var resolvedState: BlockerState

    /**
     * Cancels the device's current operation only once per alert period. The flag stays set until
     * a status arrives with no alert bits.
     */
    private fun requestEngineTest() {
        if (testRequested) return
        testRequested = true
        viewModel.device.value?.cancel()
    }


    /**
     * Infix calls bind tighter than !=, so this tests (flags and flag) != 0. For example, flags
     * 0x208 with flag 0x200 gives 0x200, so the result is true.
     */
    private fun hasFlag(flags: Int, flag: Int): Boolean = flags and flag != 0

    // Maps the blocker's status flags to the state shown on screen
    private fun resolveState(flags: Int): BlockerState {
        // Branch order sets priority: bit 0x200 wins over 0x8000, which wins over the four top
        // bits. Flags 0x10000400 give NEED_TEST, and flags 0 give NO_TESTER.
        return when {
            hasFlag(flags, 0x00000200) -> BlockerState.PIN_UNBLOCKED
            hasFlag(flags, 0x00008000) -> BlockerState.TEMP_BLOCKED
            hasFlag(flags, 0x10000000) ||
            hasFlag(flags, 0x20000000) ||
            hasFlag(flags, 0x40000000) ||
            hasFlag(flags, 0x80000000u.toInt()) -> {
                if (hasFlag(flags, 0x00000400)) {
                    BlockerState.NEED_TEST
                } else if (hasFlag(flags, 0x00000008) || hasFlag(flags, 0x00000010)) {
                    // A null device makes ignitionState null, which is not equal to false, so that
                    // case gives ENGINE_OFF. Only an explicit false gives NEED_TEST.
                    if (viewModel.device.value?.ignitionState == false) BlockerState.NEED_TEST else BlockerState.ENGINE_OFF
                } else {
                    BlockerState.WAIT_IGNITION
                }
            }
            else -> BlockerState.NO_TESTER
        }
    }


    private fun showPinDialog() {
        if (pinDialog?.isShowing == true) return

        (pinBinding.root.parent as? ViewGroup)?.removeView(pinBinding.root)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setBackground(ColorDrawable(Color.TRANSPARENT))
            .setView(pinBinding.root)
            .create()

        pinDialog = dialog

        pinBinding.apply {
            primaryButton.setOnClickListener { dialog.dismiss() }
            secondaryButton.setOnClickListener {
                // After trimming, the input must be non-empty and exactly 8 characters long.
                // Length is the only format check made here.
                val value = inputField.text?.trim().toString()
                if (value.isEmpty()) {
                    MainActivity.notifier().showMessage("Поле \"Пин-код\" не должно быть пустым", android.R.drawable.ic_dialog_alert)
                    return@setOnClickListener
                }
                if (value.length != 8) {
                    MainActivity.notifier().showMessage("В поле \"Пин-код\" должно быть 8 цифр", android.R.drawable.ic_dialog_alert)
                    return@setOnClickListener
                }
                // submitPinCode's outcome is not read here; the device's reply comes back through
                // bleOnReadListener.
                scope.launch {
                    (viewModel.device.value as BlockerManager).submitPinCode(value)
                }
            }
        }

        // Clearing the reference on any dismissal, whether by button, code or outside touch, lets
        // the next showPinDialog build a fresh dialog.
        dialog.setOnDismissListener {
            pinDialog = null
        }

        dialog.show()
        pinBinding.inputField.requestFocus()
    }

    private fun startCountdown(isPositive: Boolean, seconds: Long) {
        if (!isTimerRunning) {
            // The bar runs from 100 down to 0 over the whole duration, animated separately from
            // the one-second text ticks.
            binding.progressIndicator.max = 100
            binding.progressIndicator.progress = 100
            binding.progressIndicator.isIndeterminate = false
            // A positive countdown uses the active colors and a negative one the inactive colors.
            // Both the indicator and the track colors are set.
            val indicatorColor = if (isPositive) context.getColor(ColorRes.statusActive) else context.getColor(ColorRes.statusInactive)
            val trackColor = if (isPositive) context.getColor(ColorRes.statusActiveTrack) else context.getColor(ColorRes.statusInactiveTrack)
            binding.progressIndicator.setIndicatorColor(indicatorColor)
            binding.progressIndicator.setTrackColor(trackColor)
            binding.blockerTimer.visibility = View.VISIBLE
            ValueAnimator.ofInt(100, 0)
                .apply {
                    // The duration is in milliseconds, so 90 seconds gives a 90000 ms animation.
                    duration = seconds * 1000
                    addUpdateListener { animation ->
                        binding.progressIndicator.progress = animation.animatedValue as Int
                    }
                    start()
                }

            countDownTimer = object : CountDownTimer(seconds * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    isTimerRunning = true
                    // Integer division drops partial seconds, so 5999 ms shows as 5 seconds.
                    val timeInSeconds = millisUntilFinished.toInt() / 1000
                    scope.launch {
                        binding.blockerTimer.text = formatTime(timeInSeconds)
                    }
                }
                override fun onFinish() {
                    Log.d(TAG, "Blocker Timer Finished")
                    isTimerRunning = false
                    binding.blockerTimer.visibility = View.GONE
                }
            }
            countDownTimer?.start()
        }
    }

    private fun formatTime(seconds: Int): String {
        // For 3725 seconds: hours are 1, minutes are 125 / 60 = 2, and seconds are 5, giving
        // "01:02:05".
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }

    private fun updateStatusIcons(flags: Int) {
        // These are the same four top bits that send resolveState into its test-related branch.
        val showAlert = hasFlag(flags, 0x10000000) ||
                hasFlag(flags, 0x20000000) ||
                hasFlag(flags, 0x40000000) ||
                hasFlag(flags, 0x80000000u.toInt())

        // While any alert bit is set, the device gets one cancel; once all are clear, the one-shot
        // flag is reset.
        if (showAlert) requestEngineTest() else testRequested = false
        val atiColor = if (showAlert) context.getColor(ColorRes.statusActive) else context.getColor(ColorRes.statusInactive)

        // Bits 0x10 and 0x08 are the same pair that resolveState checks before looking at
        // ignition.
        val notAlcoholColor = if ((hasFlag(flags, 0x00000010) || hasFlag(flags, 0x00000008))) context.getColor(ColorRes.statusActive) else context.getColor(ColorRes.statusInactive)

        // When bit 0x400 is set, the icon gets the active color and the icAlcotestRequired
        // drawable. When it is clear, the icon gets the inactive color and icAlcotest.
        val hasAlcohol = !hasFlag(flags, 0x00000400)
        val alcoholColor = if (!hasAlcohol) context.getColor(ColorRes.statusActive) else context.getColor(ColorRes.statusInactive)
        val alcoholIcon = if (hasAlcohol) AppCompatResources.getDrawable(context,
            DrawableRes.icAlcotest
        ) else AppCompatResources.getDrawable(context,
            DrawableRes.icAlcotestRequired
        )

        binding.imageView1.imageTintList = ColorStateList.valueOf(atiColor)

        // Only lock mode swaps the drawable. Otherwise imageView keeps its current drawable and is
        // tinted by the 0x08/0x10 pair.
        if (settings.blockerLockEnabled) {
            binding.imageView.imageTintList = ColorStateList.valueOf(alcoholColor)
            binding.imageView.setImageDrawable(alcoholIcon)
        } else {
            binding.imageView.imageTintList = ColorStateList.valueOf(notAlcoholColor)
        }
    }

    /**
     * In lock mode, several states call requestBlockTime() instead of changing texts. TEMP_BLOCKED always
     * does. States that resolveState never returns fall into the empty else branch.
     */
    private fun showState(state: BlockerState) {
        when (state) {
            BlockerState.PIN_UNBLOCKED -> {
                binding.subtitleView.text = "Можете заводитель двигатель"
                binding.titleView.text = "Двигатель разблокирован по пин-коду. Сброс возможен только через сервис"
                binding.progressIndicator.isIndeterminate = false
                binding.pinCodeButton.visibility = View.GONE
            }
            BlockerState.TEMP_BLOCKED -> {
                // The reply to requestBlockTime comes back as a "2191" packet of sub-type 2, and
                // the listener passes it to startCountdown and showStatus.
                viewModel.device.value?.requestBlockTime()
            }
            BlockerState.NO_TESTER -> {
                if (!settings.blockerLockEnabled) {
                    binding.subtitleView.text = "Ожидание устройства"
                    binding.titleView.text = "Подключите алкотестер"
                    binding.progressIndicator.isIndeterminate = true
                } else {
                    viewModel.device.value?.requestBlockTime()
                }
                binding.imageView1.imageTintList = ColorStateList.valueOf(context.getColor(ColorRes.statusInactive))
                binding.startTestButton.isVisible = false
            }
            BlockerState.NEED_TEST -> {
                if (settings.blockerLockEnabled) {
                    viewModel.device.value?.requestBlockTime()
                } else {
                    // Outside lock mode, the device gets at most one cancel and a 400 ms pause
                    // before the screen navigates to the test destination.
                    scope.launch {
                        requestTestDelayed()
                        findNavController().navigate(DrawableIds.testFragment)
                    }
                }
            }
            BlockerState.ENGINE_OFF -> {
                binding.subtitleView.text = "Необходим алкотест"
                binding.titleView.text = "При следующем запуске двигателя потребуется пройти алкотестирование"
                binding.startTestButton.isVisible = true
                binding.progressIndicator.isIndeterminate = false
            }
            BlockerState.WAIT_IGNITION -> {
                if (settings.blockerLockEnabled) {
                    viewModel.device.value?.requestBlockTime()
                } else {
                    binding.subtitleView.text = "Запуск двигателя"
                    binding.titleView.text = "Для запуска алкотестирования включите зажигание или нажмите кнопку ниже"
                    binding.startTestButton.isVisible = true
                    binding.progressIndicator.isIndeterminate = false
                }
            }
            BlockerState.BLOCKER_DISC -> {
                binding.subtitleView.text = "Получение статуса"
                binding.titleView.text = "Идет получение статуса устройства"
                binding.startTestButton.isVisible = false
                binding.progressIndicator.isIndeterminate = true
            }
            else -> {}
        }
    }

    /**
     * The mode argument is a code, not seconds. 0 means blocked (remain > 0), 1 means
     * allowed (bad > 0), and any other value covers the rest. In lock mode this reads
     * resolvedState, so a status packet must have been handled first.
     */
    private fun showStatus(mode: Int) {
        // Outside lock mode, any code other than 0, including 2, shows the unblocked texts.
        if (!settings.blockerLockEnabled) {
            if (mode == 0) {
                binding.subtitleView.text = "Двигатель заблокирован"
                binding.titleView.text = "Ожидайте окончание блокировки и затем снова пройдите алкотестирование"
            } else {
                binding.subtitleView.text = "Можете заводить двигатель"
                binding.titleView.text = "Двигатель разблокирован. По истечении таймера алкотест потребуется пройти снова"
            }
        } else {
            if (mode == 0) {
                binding.subtitleView.text = "Оборудование заблокировано"
                binding.titleView.text = "Ожидайте окончание блокировки и затем снова пройдите алкотестирование"
            } else if (mode == 1 && resolvedState == BlockerState.NEED_TEST) {
                binding.startTestButton.isVisible = true
                binding.subtitleView.text = "Необходим алкотест"
                binding.titleView.text = "Необходимо произвести алкотест до окончания таймера, иначе оборудовние будет заблокировано"
                // Plays the alert sound and a 600 ms one-shot vibration. VibrationEffect requires
                // API 26, and vibrating requires the VIBRATE permission.
                MediaPlayer.create(context, PluralIds.alertSound).start()
                (context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator).vibrate(android.os.VibrationEffect.createOneShot(600, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else if (mode == 1 && resolvedState == BlockerState.TEMP_BLOCKED) {
                binding.startTestButton.isVisible = false
                binding.subtitleView.text = "Оборудование разблокировано"
                binding.titleView.text = "Можете пользоваться оборудованием. Приложение уведомит, когда нужно будет пройти повторный тест. Будьте внимательны!"

            } else if (mode == 1 && resolvedState == BlockerState.NO_TESTER) {
                binding.subtitleView.text = "Подключите алкотестер"
                binding.titleView.text = "Нужно срочно пройти тест, пока обородувание не было заблокировано"
                MediaPlayer.create(context, PluralIds.alertSound).start()
                (context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator).vibrate(android.os.VibrationEffect.createOneShot(600, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                // This branch covers code 2, and also code 1 when resolvedState is not one of the
                // three states checked above.
                if (resolvedState == BlockerState.NO_TESTER) {
                    binding.subtitleView.text = "Ожидание устройства"
                    binding.titleView.text = "Подключите алкотестер"
                    binding.progressIndicator.isIndeterminate = true
                } else {
                    binding.startTestButton.isVisible = true
                    binding.subtitleView.text = "Пройдите алкотест"
                    binding.titleView.text = "Для запуска оборудования необходимо пройти алкотестирование. Нажмите кнопку, чтобы начать"
                }
            }
        }
    }



    /**
     * If a cancel was already requested, this returns at once with no delay. Otherwise it sends
     * the cancel and suspends for 400 ms before the caller navigates.
     */
    private suspend fun requestTestDelayed() {
        if (!testRequested) {
            viewModel.device.value?.cancel()
            testRequested = true
            delay(400)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both bindings are inflated without a container, so pinBinding's root has no parent until
        // a dialog adopts it.
        binding = ProgressItemBinding.inflate(layoutInflater)
        pinBinding = CardFormBinding.inflate(layoutInflater)
        context = requireContext()
        Log.i("BlockerManager", "Entered to Blocker Fragment")
        settings = AppSettings(context)
        // In lock mode, the alcotest icon and label are set before any status arrives, so the
        // screen shows a neutral icon at first.
        if (settings.blockerLockEnabled) {
            binding.imageView.setImageDrawable(AppCompatResources.getDrawable(context, DrawableRes.icAlcotest))
            binding.imageView.imageTintList = ColorStateList.valueOf(context.getColor(ColorRes.statusInactive))
            binding.textView2.text = "Алкотест"
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops packets from writing into the views of a destroyed binding.
        BleListenerRegistry.removeListener(bleOnReadListener)
        countDownTimer?.cancel()
        // cancel skips onFinish, so the flag is cleared here for the next view's countdown.
        isTimerRunning = false
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Byte 8 selects the packet kind. A status packet must be at least 15 bytes long, since
        // bytes 11 to 14 are read.
        bleOnReadListener = { value: ByteArray ->
            when (value[8]) {
                0x41.toByte(), 0x44.toByte() -> {
                    // Status flags come as a little-endian int in bytes 11..14
                    val rawFlags = ByteBuffer.wrap(value.sliceArray(11..14))
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .int
                    // Pads the flags to 32 binary digits with leading zeros for logging. For
                    // example, 0x208 ends in 1000001000.
                    val binary = String.format("%32s", Integer.toBinaryString(rawFlags))
                    Log.d("DDD1", binary.replace(' ', '0').trim())
                    // The order matters: resolvedState must be set before showState runs and
                    // before any later showStatus reads it.
                    scope.launch {
                        resolvedState = resolveState(rawFlags)
                        showState(resolvedState)
                        updateStatusIcons(rawFlags)
                    }
                }
                0x81.toByte(), 0x84.toByte() -> {
                    // Bytes 11..12 hold the response code, compared as hex
                    val packetType = value.sliceArray(11..12).toHexString()
                    when (packetType) {
                        "2391" -> {
                            scope.launch {
                                // When byte 13 is 0, the dialog shows the operator prompt. Any
                                // other value sends requestAbort while the dialog stays open.
                                showPinDialog()
                                if (value[13].toInt() == 0) pinBinding.titleText.text =
                                    "Свяжитесь с оператором для получения пин-кода. Полученный пин-код введите в поле ниже и нажмите кнопку" else (viewModel.device.value as BlockerManager).requestAbort()
                            }
                        }
                        "0091" -> {
                            // A 23-byte reply carries an 8-byte code in bytes 13 to 20, shown as
                            // 16 hex digits. Otherwise byte 13 is a result: 0 requests a lock
                            // reset, 1 reports success and closes the dialog, and -1 (0xFF as a
                            // signed Byte) asks for a reconnect. Other values are ignored.
                            if (value.size == 23) {
                                val code = value.sliceArray(13..20).toHexString()
                                pinBinding.titleText.text =
                                    "Свяжитесь с оператором и сообщите ему код ниже. Далее он вам сообщит пин-код, который нужно ввести в поле ниже и нажать кнопку\nКод: $code"
                            } else when (value[13].toInt()) {
                                0 -> scope.launch {
                                    (viewModel.device.value as BlockerManager).requestResetLock()
                                }
                                1 -> {
                                    MainActivity.notifier().showMessage("Пин-код успешно применен", DrawableRes.icSuccess, true)
                                    pinDialog?.dismiss()
                                }
                                -1 -> pinBinding.titleText.text =
                                    "Переподключитесь к блокиратору для получения нового кода"
                            }
                        }
                        "2191" -> scope.launch {
                            // Byte 13 selects the sub-type, and values other than 1, 2, 3 and 5 do
                            // nothing.
                            when (value[13].toInt()) {
                                1 -> {
                                    String(value.sliceArray(14..value.size - 3), Charsets.UTF_8)
                                }
                                2 -> {
                                    // Reads three little-endian ints at offsets 14, 18 and 22, so
                                    // the packet needs at least 26 bytes. bad and remain are
                                    // offsets from good: with 1000, 1300 and 1600, bad is 300 and
                                    // remain is 600.
                                    val good = ByteBuffer.wrap(value.sliceArray(14..17)).order(ByteOrder.LITTLE_ENDIAN).int
                                    val bad = ByteBuffer.wrap(value.sliceArray(18..21)).order(ByteOrder.LITTLE_ENDIAN).int - good
                                    val remain = ByteBuffer.wrap(value.sliceArray(22..25)).order(ByteOrder.LITTLE_ENDIAN).int - good
                                    Log.d(TAG, "Good time: $bad")
                                    Log.d(TAG, "Bad time: $remain")
                                    when {
                                        // remain is checked first, so a blocking period wins over
                                        // allowed time. With remain 600, a negative 600-second
                                        // countdown starts and code 0 is shown. With remain 0 and
                                        // bad 300, a positive countdown starts with code 1. If
                                        // both are 0 or less, code 2 is shown.
                                        remain > 0 -> { startCountdown(false, remain.toLong()); showStatus(0)}
                                        bad > 0 -> { startCountdown(true, bad.toLong()); showStatus(1)}
                                        else -> showStatus(2)
                                    }

                                }
                                3 -> {
                                    // The 8 bytes at 14 to 21 become a 16-digit lowercase hex
                                    // string, which is either displayed in the dialog or leads to
                                    // requestPinReset.
                                    val code = value.sliceArray(14..21).toHexString()
                                    Log.d(TAG, "Code: $code")
                                    if (code == "0000000000000000") (viewModel.device.value as BlockerManager).requestPinReset()
                                    else pinBinding.titleText.text =
                                        "Свяжитесь с оператором и сообщите ему код ниже. Далее он вам сообщит пин-код, который нужно ввести в поле ниже и нажать кнопку\nКод: $code"
                                }
                                5 -> {
                                    // value[14] is a signed Byte subtracted from 5, so 2 shows 3
                                    // attempts left.
                                    val attempts = 5 - value[14]
                                    pinBinding.titleText.text =
                                        "Пин-код неверный! Осталось попыток: $attempts"
                                }
                            }
                        }
                    }
                }
            }
        }
        // The listener is registered before requestBlockerState() is sent, so packets that follow it reach this
        // screen.
        BleListenerRegistry.addListener(bleOnReadListener)
        // The state is only requested when the device is connected. Otherwise the screen keeps its
        // initial texts until packets arrive.
        if (viewModel.device.value?.state?.value == ConnectionState.Connected) {
            viewModel.device.value?.requestBlockerState()
        }
        binding.apply {
            // Takes the same cancel, wait and navigate path as NEED_TEST outside lock mode.
            startTestButton.setOnClickListener {
                scope.launch {
                    requestTestDelayed()
                    findNavController().navigate(DrawableIds.testFragment)
                }
            }

            // The cast throws if the device is null or is not a BlockerManager. The device's reply
            // is handled by bleOnReadListener.
            pinCodeButton.setOnClickListener {
                (viewModel.device.value as BlockerManager)
                    .requestLockPin()
            }
        }
    }
}
