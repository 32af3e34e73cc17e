/*
 * Runs an authorization screen that identifies an employee by card number or by face recognition
 * from the camera, or shows a screen with no identification, and then moves to the measurement
 * screen. onCreateView chooses the camera lens and preview mirroring, starts the camera and shows
 * the layout for the mode that authModeOf returns. onViewCreated starts an idle timer, a clock,
 * observers of device connection state and the card input listener. Each camera frame passes from
 * the analyzer in initCamera to recognizeFrame, which detects faces, draws an outline and starts
 * recognizeFace on an IO coroutine; a match goes through onEmployerAuthorized to
 * showWelcomeAndNavigate. Flags such as captureRequested, overlayShown, recognitionRunning and
 * authState are shared by the main thread, the analyzer thread and IO coroutines.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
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
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import auth.AuthMode
import app.bluetooth.Device
import com.google.android.material.transition.MaterialFadeThrough
import com.google.common.util.concurrent.ListenableFuture
import com.vdt.face_recognition.sdk.Context as FaceContext
import app.ui.binding.ChipEditorBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import app.prefs.MeasurementViewModel
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import app.core.ConnectionState
import viewmodels.BleViewModel
import viewmodels.CameraViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.core.shutDownOnDestroy

class MedAuthFragment : Fragment() {
    private val TAG = "NewHomeFragment"
    /**
     * Set in onCreate, which runs before onCreateView, so initCamera and the analyzer thread can
     * use them without requireContext().
     */
    private lateinit var context: Context
    private lateinit var activity: Activity
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var binding: ChipEditorBinding
    private lateinit var navController: NavController
    private lateinit var bleViewModel: BleViewModel
    private lateinit var paidFunViewModel: PaidFunViewModel
    private lateinit var employerViewModel: EmployerViewModel
    private lateinit var medSettingsViewModel: SettingsViewModel
    /**
     * Assigned only in onViewCreated. Card lookup, face authorization, hiding the overlay and the
     * cancel button all cancel or restart it, so those paths rely on onViewCreated having run
     * first.
     */
    private lateinit var sleepTimer: CountDownTimer
    private var resumeTimer: CountDownTimer? = null
    /**
     * Used by updatePreviewBitmap to hand scaled frames to measurementViewModel on the main
     * thread.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Activity-scoped, so the employee and photos stored here are still there when the measurement
     * fragment reads them.
     */
    private val measurementViewModel: MeasurementViewModel by activityViewModels()

    private val cameraViewModel: CameraViewModel by activityViewModels()

    /**
     * Null until the provider future in initCamera completes, which is why onDestroyView and the
     * disconnect handler use ?. on it.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Replaced on each initCamera run. Each new executor is registered with the view lifecycle so
     * it is shut down when the view is destroyed.
     */
    private lateinit var cameraExecutor: ExecutorService

    private var initialMode: Int = 0
    private var paused: Boolean = false
    private var isAuthorizing: Boolean = false
    /**
     * True while the idle overlay is visible. The analyzer skips recognition in that state, and
     * the sleep timer will not start the overlay a second time.
     */
    private var overlayShown: Boolean = false
    /**
     * Set on the main thread before leaving for the measurement screen. The analyzer thread sends
     * the next frame it processes to updatePreviewBitmap and then clears the flag.
     */
    private var captureRequested: Boolean = false
    /**
     * Counters of recognizeFace results. They are reset after one match or after three misses.
     */
    private var successCount = 0
    private var failCount = 0
    /**
     * Lets only one recognizeFace coroutine run at a time. Frames that arrive in the meantime
     * still get an outline drawn.
     */
    private var recognitionRunning = false
    private var currentDevice: Device? = null
    /**
     * Null means no single face of at least 150 px has been tracked. The value selects the outline
     * colour and is passed to MainActivity.switchLightMode.
     */
    private var authState: MainActivity.PassResult? = null
    private var cameraBound: Boolean = false
    /**
     * Front lens by default. Terminal mode switches it to the back lens before initCamera builds
     * the selector.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var cameraActive: Boolean = false
    private var sessionActive: Boolean = false
    private val alertIcon = android.R.drawable.ic_dialog_alert

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching. The fragment returns binding.root as its view.
        binding = ChipEditorBinding.inflate(inflater, container, false)
        navController = findNavController()
        // TYPE_NULL stops the soft keyboard from opening for this field. Text still arrives from
        // hardware key events, and the TextWatcher in onViewCreated reads it.
        binding.cardIdReader.inputType = InputType.TYPE_NULL
        initialMode = 0
        // These three view models are scoped to the activity and shared with other screens.
        bleViewModel = ViewModelProvider(requireActivity()).get(BleViewModel::class.java)
        employerViewModel = ViewModelProvider(requireActivity()).get(EmployerViewModel::class.java)
        paidFunViewModel  = ViewModelProvider(requireActivity()).get(PaidFunViewModel::class.java)
        Log.i("DDD1", "Paid funcs: ${paidFunViewModel.firstPaidFunction.value} ${paidFunViewModel.secondPaidFunction.value}")
        // Each new view starts with an empty selection, so an employer chosen on an earlier visit
        // is not kept.
        employerViewModel.setSelectedEmployer(MutableLiveData())
        // Connect to settings
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Because the view model is activity-scoped, the factory is used only the first time.
        // Later calls get the instance that already exists, even if the preferences have changed.
        val factory = SettingsViewModelFactory(sharedPreferences)
        medSettingsViewModel = ViewModelProvider(requireActivity(), factory).get(SettingsViewModel::class.java)

        // Mirror the camera preview and pick the camera on devices that need it
        if (SplashActivity.isTerminalMode) {
            // Only the preview view is flipped here. The analyzer in initCamera chooses its own
            // flip from the "vertical_mirror_switch" preference.
            if (medSettingsViewModel.isVerticalMirror) {
                binding.cameraPreview.setScaleY(-1f)
            } else {
                binding.cameraPreview.setScaleX(-1f)
            }
            // Devices with this flag use the back lens; the default selects the front lens.
            lensFacing = CameraSelector.LENS_FACING_BACK
        }
        // Must follow the lens choice above, because the selector reads lensFacing when the
        // provider becomes ready.
        initCamera()
        // In CARD mode this also starts watching for card numbers.
        showAuthLayout(authModeOf())
        return binding.root
    }

    /**
     * Each call adds another observer to the LiveData returned for this card. That observer is
     * tied to the view lifecycle and runs on every value the LiveData emits. A found employer
     * leads to the measurement screen only when the paid function is active; a null result shows a
     * not-found message.
     */
    private fun fetchEmployerByCard(cardNumber: String) {
        val cardLiveData = employerViewModel.getEmployerByCard(cardNumber)
        cardLiveData.observe(viewLifecycleOwner) { employer ->
            if (employer != null) {
                if (!PaidFunViewModel.isActivated()) {
                    MainActivity.snackBarManager.showMessage(getString(R.string.paid_function_not_active), alertIcon)
                } else {
                    sleepTimer.cancel()
                    measurementViewModel.setEmployee(employer)
                    // Asks the analyzer to pass the next frame it handles to updatePreviewBitmap
                    // as the employee's photo.
                    captureRequested = true
                    findNavController().navigate(R.id.measurementFragment)
                }
            } else {
                MainActivity.snackBarManager.showMessage(getString(R.string.employee_not_found), R.drawable.ic_info)
            }
        }
    }

    /**
     * Called from the IO coroutine in recognizeFrame when a face matches. A null employer does
     * nothing.
     */
    private fun onEmployerAuthorized(employer: Employer?) {
        if (employer != null) {
            val cardNo = employer.cardId
            // cardId must be non-null here, because the !! throws otherwise. A card blocked by
            // isRecentlyAuthorized stops here after that method shows its own message.
            if (!isRecentlyAuthorized(cardNo!!)) {
                if (!PaidFunViewModel.isActivated()) {
                    MainActivity.snackBarManager.showMessage(getString(R.string.paid_function_not_active), alertIcon)
                } else {
                    sleepTimer.cancel()
                    employerViewModel.setSelectedEmployer(MutableLiveData(employer))
                    // The caller runs on Dispatchers.IO, so the snackbar and navigation are moved
                    // to the UI thread.
                    activity.runOnUiThread {
                        showWelcomeAndNavigate(employer)
                    }
                }
            }
        }
    }

    private fun showWelcomeAndNavigate(employer: Employer) {
        measurementViewModel.setEmployee(employer)
        val destination = findNavController().currentDestination
        // Navigation happens only while this fragment is the current destination, so a second
        // match that arrives after leaving does not navigate again.
        if (destination != null && destination.id == R.id.medAuthFragment) {
            MainActivity.snackBarManager.showMessage("Авторизованный сотрудник:\n${employer.name}", R.drawable.ic_info, true)
            findNavController().navigate(R.id.measurementFragment)
        }
    }

    /**
     * EMPTY shows nothing. NO_AUTH and RECOG only show their layout; recognition itself is driven
     * by the analyzer, which calls authModeOf for every frame.
     */
    private fun showAuthLayout(mode: AuthMode) {
        when (mode) {
            AuthMode.EMPTY -> {
                // no-op
            }
            AuthMode.NO_AUTH -> showCardView(binding.noAuthCard)
            AuthMode.CARD -> {
                showCardView(binding.cardAuthLayout)
                MainActivity.stateLiveData.observe(viewLifecycleOwner) { cardNo ->
                    Log.i("DDD1", "Card No Observed")
                    // A null value throws at the !!. An empty string is ignored.
                    if (cardNo!!.length > 0) {
                        fetchEmployerByCard(cardNo)
                    }
                }
            }
            AuthMode.RECOG -> showCardView(binding.recognitionLayout)
        }


    }

    /**
     * Only a first object whose liveness value is "REAL" goes on to matching. Its face template is
     * queried against SplashActivity.templateIndex, and the first result is read. Any exception is
     * logged and yields null, just like a null context or a failed liveness check.
     */
    private suspend fun recognizeFace(ctx: FaceContext?, apiScore: Float): Employer? {
        if (ctx != null) {
            try {
                val liveness_check =
                    ctx.get("objects").get(0).get("liveness").get("value").getString()
                if (liveness_check != "REAL") {

                } else {
                    val queryContext = SplashActivity.service.createContext()
                    queryContext.get("template_index")
                        .setDynamicTemplateIndex(SplashActivity.templateIndex)
                    queryContext.get("queries").setContextTemplate(
                        ctx.get("objects").get(0).get("face_template").get("template")
                            .getContextTemplate()
                    )
                    SplashActivity.runSynchronized {
                        // Module calls here and in extractTemplates and recognizeFrame all go
                        // through SplashActivity.runSynchronized.
                        SplashActivity.matcherModule.process(queryContext)
                    }
                    val index =
                        queryContext.get("results").get(0).get("index").getLong().toInt()
                    val distance = queryContext.get("results").get(0).get("distance").getDouble()
                    // Scaled to a percentage. A raw score of 0.873 becomes 87.3 and is shown as
                    // "87.3%", so apiScore is compared on the same 0–100 scale.
                    val score = queryContext.get("results").get(0).get("score").getDouble() * 100
                    val id = queryContext.get("results").get(0).get("uuid").getString()
                    // This code runs on an IO coroutine, so the label is set from a separate
                    // main-thread coroutine.
                    CoroutineScope(Dispatchers.Main).launch { binding.filterChip.text = "${String.format("%.1f", score)}%" }
                    Log.i("DDD1", "Index: $index distance: $distance score:$score uuid: $id")
                    // The test is strictly greater. A score equal to apiScore does not match.
                    if (score > apiScore) {
                        return employerViewModel.getEmployerByUuid(id!!)
                    }
                }

            } catch (e: Exception) {
                Log.e("DDD1", "Api recog error: ", e)
            }
        }
        return null
    }

    /**
     * Converts the bitmap's ARGB ints into packed RGB bytes, three per pixel, and drops alpha.
     * toByte keeps the low 8 bits of each shift. For example, pixel 0xFF112233 becomes the bytes
     * 0x11, 0x22, 0x33.
     */
    private fun createFaceContext(bitmap: Bitmap): FaceContext? {
        val width: Int = bitmap.getWidth()
        val height: Int = bitmap.getHeight()
        // A 480×640 frame gives 307200 pixels and a 921600-byte buffer.
        val pixelCount: Int = width * height
        val pixels = IntArray(pixelCount)
        val dataArray = ByteArray(pixelCount * 3)

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in 0 until pixelCount) {
            dataArray[i * 3 + 0] = (pixels[i] shr 16).toByte()
            dataArray[i * 3 + 1] = (pixels[i] shr 8).toByte()
            dataArray[i * 3 + 2] = (pixels[i] shr 0).toByte()
        }
        return SplashActivity.service.createContextFromFrame(
            dataArray,
            width,
            height,
            FaceContext.Format.FORMAT_RGB,
            0
        )
    }

    /**
     * Runs the fitter, the template extractor and the liveness estimator in that order on the same
     * context and returns that context. recognizeFace later reads the "face_template" and
     * "liveness" entries of the first object from it. A null input or any exception gives null.
     */
    private fun extractTemplates(objects: FaceContext?): FaceContext? {
        return if (objects != null) {
            try {
                SplashActivity.runSynchronized {
                    SplashActivity.faceFitter.process(objects)
                    SplashActivity.faceTemplateExtractor.process(objects)
                    SplashActivity.livenessEstimator.process(objects)
                    objects
                }
            } catch (e: Exception) {
                Log.e("DDD1", "Extract Templates Home Frag", e)
                null
            }
        } else null
    }

    /**
     * Looks up the card in the "entrance" preferences. The first space-separated token of the
     * stored value is parsed as a LocalDateTime, and the card is blocked until blockEntTime
     * minutes after it. For example, a stored 10:00 with blockEntTime 15 blocks until 10:15.
     */
    private fun isRecentlyAuthorized(cardNo: String): Boolean {
        val sp = context.getSharedPreferences("entrance", Context.MODE_PRIVATE)
        val controlDelay = medSettingsViewModel.blockEntTime.toLong()
        val last = sp.getString(cardNo, "")
        // A missing key reads as "", which splits to a single empty token, so the check below is
        // skipped and false is returned.
        val split = last.toString().split(" ")
        // A card without a stored entrance time has nothing to compare against
        if (split.isNotEmpty() && split[0].isNotEmpty()) {
            val lastDate = LocalDateTime.parse(split[0]).plusMinutes(controlDelay)
            if (LocalDateTime.now().isBefore(lastDate)) {
                MainActivity.snackBarManager.showMessage("Вы уже авторизовывались в этом направлении.", R.drawable.ic_info)
                // Passes null, the same value recognizeFrame passes when no face is tracked.
                MainActivity.switchLightMode(null)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both directions use the same fade-through transition.
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
        context = requireContext()
        activity = requireActivity()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraViewModel.refresh()
        Log.i(TAG, "Entered to Home Frag")
        val navCtrl = findNavController()
        // "sleep_time" is stored in minutes. The default of 5 gives 5 × 1000 × 60 = 300000 ms.
        val sleepTimeout = sharedPreferences.getLong("sleep_time", 5) * 1000 * 60
        sleepTimer = object : CountDownTimer(sleepTimeout, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val destination = navCtrl.currentDestination
                // Once navigation has left this screen, the timer cancels itself. A cancelled
                // CountDownTimer does not call onFinish, so the overlay never appears over another
                // screen.
                if (destination == null || destination.id != R.id.medAuthFragment) {
                    sleepTimer.cancel()
                }
            }

            override fun onFinish() {
                if (!overlayShown) {
                    startBreathingAnimation(binding.idleOverlay)
                }
            }
        }.start()
        // Clock blocks
        startClockUpdates()

        // Every device emission adds another state observer. Connected rebuilds the camera and
        // re-runs onResume on each paidState value. Disconnected releases the camera use cases and
        // stops observing paidState.
        bleViewModel.device.observe(viewLifecycleOwner) { device ->
            currentDevice = device
            device.state.observe(viewLifecycleOwner) { state ->
                when (state) {
                    ConnectionState.Connected -> {
                        // A reconnected device gets the camera back that the disconnect released.
                        initCamera()
                        paidFunViewModel.paidState.observe(viewLifecycleOwner) {
                            onResume()
                        }
                    }
                    ConnectionState.Disconnected -> {
                        onResume()
                        cameraProvider?.unbindAll()
                        paidFunViewModel.paidState.removeObservers(viewLifecycleOwner)
                        sessionActive = false
                        isAuthorizing = false
                    }
                    else -> {
                        // ignore other states
                    }
                }
            }
        }
        // Setting click listeners
        binding.secondaryButton.setOnClickListener { view -> onCancelClick(view) }
        binding.primaryButton.setOnClickListener { view -> onIdleOverlayTapped(view) }
        // The field is filled by hardware key input, because the soft keyboard is disabled in
        // onCreateView.
        binding.cardIdReader.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Only the text before the first newline is used as the card number.
                    val stringOfCard = s.toString().substringBefore('\n')
                    // The length check is on the whole text, not on the trimmed number.
                    // "0123456789" is looked up in full, but "12345\n6789" also reaches 10
                    // characters and looks up "12345". clear() fires this callback again with
                    // empty text, and that call does nothing.
                    if (s.length == 10) {
                        fetchEmployerByCard(stringOfCard)
                        s.clear()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Clears the session flags and turns the light mode off with null. The camera use cases follow
     * the view lifecycle they were bound to.
     */
    override fun onPause() {
        super.onPause()
        cameraActive = false
        MainActivity.switchLightMode(null)
        sessionActive = false
        paused = false
        cameraBound = false
        resumeTimer?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // ProcessCameraProvider is one instance per process, so this unbinds every use case bound
        // through it.
        cameraProvider?.unbindAll()
    }

    private fun startClockUpdates() {
        // For example, "HH:mm:ss" renders as "09:05:07".
        val timeformat = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateformat = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        // Date and time labels are refreshed once a second while the view lives.
        viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                binding.inputLabel.text = dateformat.format(LocalDateTime.now())
                binding.actionTextTwo.text = timeformat.format(LocalDateTime.now())
                binding.chipLabel.text = dateformat.format(LocalDateTime.now())
                binding.previewLabel.text = timeformat.format(LocalDateTime.now())
                delay(1000)
            }
        }
    }

    /**
     * Runs only if the overlay is not already visible. It fades the overlay in and the main
     * container out over 600 ms, and starts the breathing animation on chipRow. It also pulses
     * each dot's alpha between 0.3 and 1 forever.
     */
    private fun startBreathingAnimation(view: View) {
        if (view.visibility != View.VISIBLE) {
            overlayShown = true
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(600).start()
            binding.overlayContainer.animate().alpha(0f).setDuration(600).start()

            val animation = AnimationUtils.loadAnimation(context, R.anim.breathing)
            binding.chipRow.startAnimation(animation)

            val optionsRow = binding.breathDots
            for ((index, child) in optionsRow.children.withIndex()) {
                val breathAnimator = ObjectAnimator.ofFloat(child, "alpha", 0.3f, 1f).apply {
                    duration = 800
                    // Staggers the dots by 150 ms each. The third dot (index 2) starts 300 ms
                    // after the first.
                    startDelay = (index * 150).toLong()
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                }
                breathAnimator.start()
            }
        }
    }


    /**
     * A view that is already visible is left alone, so calling this on every frame does not
     * restart the pop. Otherwise the view grows from zero to 1.05 and settleCardScale then brings
     * it back to 1.
     */
    private fun showCardView(view: View) {
        if (view.visibility != View.VISIBLE) {
            view.scaleX = 0f
            view.scaleY = 0f
            view.alpha = 0f
            view.visibility = View.VISIBLE

            view.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .alpha(1f)
                .withEndAction {
                    settleCardScale(view)
                }
                .start()
        }
    }

    private fun settleCardScale(view: View) {
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .start()
    }

    /**
     * Fades the overlay out over 200 ms and sets it to GONE at the end. It fades the container
     * back in over 150 ms. Clearing overlayShown lets the analyzer resume recognition.
     */
    private fun hideIdleOverlay(view: View) {
        if (view.visibility == View.VISIBLE) {
            overlayShown = false
            view.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction {
                    hideViewAfterAnimation(view)
                }
                .start()
            binding.overlayContainer.animate()
                .alpha(1f)
                .setDuration(150)
                .start()
            // start() on a CountDownTimer restarts the full timeout.
            sleepTimer.start()
        }

    }

    private fun hideViewAfterAnimation(view: View) {
        view.visibility = View.GONE
    }

    private fun fadeOutView(view: View) {
        if (view.visibility == View.VISIBLE) {
            // ViewPropertyAnimator starts by itself on the next frame without an explicit start().
            view.animate()
                .scaleY(0f)
                .scaleX(0f)
                .withEndAction {
                    hideView(view)
                }
        }
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Leaves for the measurement screen without setting an employee here, and asks for the next
     * frame as a photo.
     */
    private fun onCancelClick(view: View) {
        captureRequested = true
        findNavController().navigate(R.id.measurementFragment)
        sleepTimer.cancel()
    }

    private fun onIdleOverlayTapped(view: View) {
        hideIdleOverlay(binding.idleOverlay)
    }

    /**
     * Asynchronous: the listener runs on the main executor once the provider is ready. Every call
     * creates a new analyzer executor and rebinds preview and analysis to the view lifecycle.
     * unbindAll comes first, so repeated calls from the Connected handler do not stack use cases.
     * Binding errors are only logged.
     */
    private fun initCamera() {
        val providerFuture: ListenableFuture<ProcessCameraProvider> =
            ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val provider = providerFuture.get()

            cameraProvider = provider

            val localExecutor: ExecutorService = Executors.newSingleThreadExecutor()
            cameraExecutor = localExecutor
            viewLifecycleOwner.shutDownOnDestroy(localExecutor)

            val preview: Preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.cameraPreview.getSurfaceProvider())

            val analysis: ImageAnalysis =
                ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
            // Every frame must end in image.close(), either here or inside recognizeFrame, or
            // CameraX stops sending frames.
            analysis.setAnalyzer(localExecutor) { image ->
                val matrix = Matrix()
                // The rotation is applied first, and the flip then works on the rotated image.
                // With 270 degrees, a 640×480 frame becomes a 480×640 bitmap.
                matrix.postRotate(image.imageInfo.rotationDegrees.toFloat()) // Set Orientation
                if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                    matrix.postScale(1f, -1f)
                } else {
                    matrix.postScale(-1f, 1f)
                }

                var imageBitmap: Bitmap =
                    Bitmap.createBitmap(image.toBitmap(), 0, 0, image.width, image.height, matrix, false)
                if (captureRequested) {
                    updatePreviewBitmap(imageBitmap)
                    captureRequested = false
                }
                // authModeOf is checked for every frame, so a change in settings takes effect
                // without rebinding.
                if (authModeOf() == AuthMode.RECOG && !overlayShown) {
                    recognizeFrame(imageBitmap, image)
                } else {
                    image.close()
                }
            }

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()
            try {
                provider.unbindAll()
                provider.bindToLifecycle(
                    viewLifecycleOwner,
                    cameraSelector,
                    preview, analysis
                )


            } catch (exc: Exception) {
                Log.e("DDD1", "", exc)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Draws the face outline on a transparent bitmap the size of the frame and shows it in
     * previewImage. displayZone is faceDist × 1000 pixels, so 0.2 means a face box of at least 200
     * px.
     */
    private fun recognizeFrame(imageBitmap: Bitmap, image: ImageProxy) {
        try {
            val apiScore = medSettingsViewModel.apiScore
            val displayZone = medSettingsViewModel.faceDist * 1000
            val bitmap: Bitmap =
                Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888)

            val ctx = createFaceContext(imageBitmap)

            // While MainActivity.isSyncRunning is set, face detection is skipped and the sync card
            // is shown.
            if (!MainActivity.isSyncRunning) {
                activity.runOnUiThread { fadeOutSyncCard() }
                SplashActivity.runSynchronized { SplashActivity.faceDetector.process(ctx) }
            } else {
                activity.runOnUiThread { showSyncCard() }
            }
            if (ctx != null) {
                val objs: FaceContext = ctx.get("objects")
                val objCount = objs.size()
                // Exactly one face is needed. Zero faces or several faces reset authState to null.
                if (objCount.toInt() == 1) {
                    val canvas = Canvas(bitmap)
                    val bbox: FaceContext = objs.get(0).get("bbox")
                    val padding = 10f
                    // bbox values are fractions of the frame size, inset by 10 px on every side.
                    // On a 480-wide bitmap, x = 0.25 gives 120 + 10 = 130.
                    val rect = RectF(
                        bbox.get(0).getDouble()
                            .toFloat() * bitmap.getWidth() + padding,
                        bbox.get(1).getDouble()
                            .toFloat() * bitmap.getHeight() + padding,
                        bbox.get(2).getDouble()
                            .toFloat() * bitmap.getWidth() - padding,
                        bbox.get(3).getDouble()
                            .toFloat() * bitmap.getHeight() - padding
                    )

                    // A face box of at least 150 × 150 px moves the state from null to Passing.
                    // Drawing and recognition also need the displayZone size.
                    if (rect.width() >= 150f && rect.height() >= 150f) {
                        if (authState == null) {
                            authState = MainActivity.PassResult.Passing
                        }
                    }
                    if (rect.width() >= displayZone && rect.height() >= displayZone) {
                        val paint = Paint()
                        val color = when (authState) {
                            null -> Color.TRANSPARENT
                            MainActivity.PassResult.Passing -> Color.WHITE
                            MainActivity.PassResult.Passed -> Color.GREEN
                            MainActivity.PassResult.NotPassed -> Color.RED
                        }
                        paint.color = color
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 8f
                        // A radius this large is reduced to fit the rectangle, so the outline
                        // draws as an oval.
                        canvas.drawRoundRect(rect, 1000f, 1000f, paint)
                        if (!recognitionRunning) {
                            recognitionRunning = true
                            CoroutineScope(Dispatchers.IO).launch {
                                val employer =
                                    recognizeFace(extractTemplates(ctx), apiScore)

                                // Trace: a miss raises failCount. The third miss resets both
                                // counters and shows NotPassed for 1 s; then, since successCount
                                // is 0, the state returns to Passing. A single match resets the
                                // counters, sets Passed, saves the frame as a photo, authorizes
                                // the employee and holds recognitionRunning for 3 s so that no new
                                // attempt starts.
                                if (employer != null) successCount++
                                else failCount++

                                if (failCount == 3) {
                                    Log.i("DDD1", "Can't recognize")
                                    successCount = 0
                                    failCount = 0
                                    authState = MainActivity.PassResult.NotPassed
                                    delay(1000)

                                } else {
                                    authState = MainActivity.PassResult.Passing
                                }
                                if (successCount == 1) {
                                    Log.i("DDD1", "Employee authorized: ${employer?.name}")
                                    successCount = 0
                                    failCount = 0
                                    authState = MainActivity.PassResult.Passed
                                    updatePreviewBitmap(imageBitmap)
                                    onEmployerAuthorized(employer)
                                    delay(3000)
                                } else {
                                    authState = MainActivity.PassResult.Passing
                                }
                                recognitionRunning = false
                            }
                        }
                    }
                } else authState = null
            } else {
                failCount = 0
                successCount = 0
                recognitionRunning = false
            }
            image.close()
            // The outline bitmap and the light mode are updated on the main thread. Passed is not
            // forwarded to switchLightMode here.
            CoroutineScope(Dispatchers.Main).launch {
                if (authState != MainActivity.PassResult.Passed) MainActivity.switchLightMode(
                    authState
                )
                binding.previewImage.setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            Log.e("DDD1", "Home Frag Start Camera", e)
            // Closed here too, or CameraX delivers no further frames.
            image.close()
        }
    }

    /**
     * fadeOutView does nothing if the card is already hidden, so calling this on every frame costs
     * little.
     */
    private fun fadeOutSyncCard() {
        fadeOutView(binding.syncCard)
    }

    private fun showSyncCard() {
        showCardView(binding.syncCard)
    }

    /**
     * When several flags are set, card wins over recognition, and recognition wins over no-auth.
     */
    private fun authModeOf(): AuthMode{
        return when{
            medSettingsViewModel.isCardAuth -> AuthMode.CARD
            medSettingsViewModel.isRecognition -> AuthMode.RECOG
            medSettingsViewModel.isNoAuth -> AuthMode.NO_AUTH
            else -> AuthMode.EMPTY
        }
    }

    /**
     * Called from the analyzer thread and from the IO coroutine, and it switches to the main
     * thread before adding the photo.
     */
    private fun updatePreviewBitmap(imageBitmap: Bitmap) {
        mainScope.launch {
            // Scales to exactly 960×1280 without keeping the aspect ratio. A 480×640 frame is
            // doubled evenly, but a 640×480 frame would be stretched.
            val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(imageBitmap, 960, 1280, true)
            measurementViewModel.addPhoto(scaledBitmap)
        }
    }

}
