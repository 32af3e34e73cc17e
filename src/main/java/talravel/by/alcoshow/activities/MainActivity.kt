/*
 * Hosts the app's single drawer screen and coordinates the tester link, the serial card reader,
 * the employee sync and the resend of queued results. onCreate builds the view models, navigation,
 * card reader session and button handlers, and onStart and onResume wire the hardware receiver,
 * camera and preference listener. A device chosen by scan or created on connect is published to
 * bleViewModel.device, and onDeviceChanged moves the capture and connection observers onto it;
 * state changes then reach the status views through setConnectionState and updateConnectionUi.
 * Background work runs as polling coroutines, each kept to one instance by a boolean flag:
 * startSyncLoop drives startEmployerSync, startResendLoop drives resendSkudResults and
 * resendTelegramResults, and terminals also run startRestartScheduler. The companion gives other
 * screens the binding, preferences, snackbar helper and light controller once onCreate has run.
 */
package talravel.by.alcoshow.activities

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import auth.AuthMode
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.processphoenix.ProcessPhoenix
import com.vdt.face_recognition.sdk.Context as FaceContext
import com.vdt.face_recognition.sdk.SDKException
import app.core.AppSettings
import app.core.CameraController
import app.core.CaptureState
import app.core.ConnectionState
import core.NetworkUtils
import app.core.SnackbarHelper
import app.ui.binding.DrawerMainBinding
import app.bluetooth.AlcoTesterBleClient
import app.bluetooth.BleListenerRegistry
import app.bluetooth.BlockerManager
import app.bluetooth.Device
import app.bluetooth.DingoDevice
import app.bluetooth.DingoDeviceController
import app.bluetooth.DingoUsbDevice
import app.bluetooth.UsbScaleReader
import devices.TesterEvents
import app.frame.FrameCallback
import app.frame.Session
import device.control.LedController
import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import khttp.structures.files.FileLike
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.AlcoFragment
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONArray
import org.json.JSONObject
import res.R
import viewmodels.BleViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel

/**
 * State lives in two layers: companion members shared with other screens, filled in by onCreate
 * and onStart, and instance fields used by the connect, sync and resend paths below.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Static so fragments can reach the drawer views; each onCreate replaces it, so it refers
         * to the views of the most recently created activity.
         */
        lateinit var binding: DrawerMainBinding
        /**
         * Opened as the private "settings" file in onCreate; the mode switches, server addresses
         * and sync marks read below come from it, while queued results live in the separate
         * "skud_results" and "telegram_results" files.
         */
        lateinit var sharedPreferences: SharedPreferences
        lateinit var snackBarManager: SnackbarHelper
        lateinit var cameraController: CameraController
        /**
         * Starts as an empty string; other screens reach it through the sharedFlow and
         * cardNumberData aliases below.
         */
        var stateLiveData = MutableLiveData("")
        /**
         * Nullable: every call setLight makes on it is a safe call, so with no controller setLight
         * does nothing.
         */
        var lightController: LedController? = null
        /**
         * Set by startEmployerSync once the server reports newer data and cleared when that pass
         * finishes or throws; a pass that finds it set returns early, so a second download does
         * not start while one is under way.
         */
        var syncRunning = false
        /**
         * Set to true just before the location or app-details settings screen is opened, and reset
         * to false in every onResume.
         */
        var settingsRequested = false

        /**
         * Shrinks the view to 80% over 100 ms on press and brings it back to full size on release
         * or cancel. The listener returns false, so the view still handles the event and its click
         * listener fires as usual.
         */
        fun attachPressAnimation(button: View) {
            button.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f)
                        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f)
                        val set = AnimatorSet()
                        set.setDuration(100L)
                        set.playTogether(scaleX, scaleY)
                        set.start()
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f)
                        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f)
                        val set = AnimatorSet()
                        set.setDuration(100L)
                        set.playTogether(scaleX, scaleY)
                        set.start()
                    }
                }
                false
            }
        }

        /**
         * Maps a pass result onto the light controller: Passing and Passed each show their state,
         * refresh and clear the alarm, while NotPassed shows the failed state, refreshes and then
         * sets ready without clearing the alarm. A null result takes the else branch and shows
         * ready. Exceptions from the controller are logged and never reach the caller.
         */
        fun setLight(result: PassResult?) {
            try {
                when (result) {
                    PassResult.Passing -> {
                        lightController?.showPassing()
                        lightController?.refresh()
                        lightController?.clearAlarm()
                    }

                    PassResult.Passed -> {
                        lightController?.showReady()
                        lightController?.refresh()
                        lightController?.clearAlarm()
                    }

                    PassResult.NotPassed -> {
                        lightController?.showFailed()
                        lightController?.refresh()
                        lightController?.showReady()
                    }

                    else -> {
                        lightController?.showReady()
                        lightController?.refresh()
                        lightController?.clearAlarm()
                    }
                }
            } catch (e: Exception) {
                Log.e("DDD1", "Error turning light: " + e.stackTraceToString())
            }
        }

        // The names other files use for the members above
        lateinit var instance: MainActivity
        /**
         * Kotlin already generates a getInstance getter for the lateinit instance property, so
         * JvmName gives this function another JVM name to avoid the clash.
         */
        @JvmName("instanceOf") fun getInstance() = instance
        val preferences get() = sharedPreferences
        val sharedPreferences2 get() = sharedPreferences
        val snackbarHelper get() = snackBarManager
        fun snackbarHelper() = snackBarManager
        fun notifier() = snackBarManager
        val sharedFlow get() = stateLiveData
        fun cardNumberData() = stateLiveData
        val relayController get() = lightController
        var isSyncRunning
            get() = syncRunning
            /**
             * The default setter of isSyncRunning would be named setSyncRunning, the same JVM name
             * as the setter of syncRunning, so JvmName renames it.
             */
            @JvmName("setIsSyncRunning") set(value) { syncRunning = value }
        fun isSyncing() = syncRunning
        /**
         * Writes the same settingsRequested flag that onResume resets.
         */
        fun setLauncherPending(pending: Boolean) { settingsRequested = pending }
        fun switchLightMode(result: PassResult?) = setLight(result)
        fun updatePassResult(result: PassResult?) = setLight(result)
        var passResult: PassResult? = null
        /**
         * Goes through instance, so it only works after onCreate has run; true when either USB
         * tester controller reports an attached device.
         */
        val isUsbAttached get() = instance.isUsbDeviceReady()
    }

    /**
     * Log tag for the restart scheduler and tester-records messages; most other logs in this class
     * use their own literal tags.
     */
    internal val TAG = "MainActivity"
    /**
     * Plain scopes on the main and IO dispatchers; unlike a lifecycle scope they are not cancelled
     * with the activity, so loops launched on them stop only through their own flags.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private lateinit var drawerLayout: DrawerLayout
    internal lateinit var bleViewModel: BleViewModel
    internal lateinit var paidFunViewModel: PaidFunViewModel
    private lateinit var employerViewModel: EmployerViewModel
    internal lateinit var settings: AppSettings

    /**
     * Ids of the employees stored locally, refreshed by the observer set up in onCreate;
     * startEmployerSync compares them with the server's full list to find employees to delete.
     */
    private var employerIds: List<Long> = emptyList()
    /**
     * Current tester, reached over BLE or USB; replaced by the connect button, the scan dialog and
     * findBleDevice, and each replacement is also written to bleViewModel.device so
     * onDeviceChanged follows it.
     */
    internal var bleDevice: Device? = null
    /**
     * Device whose testState and state currently carry this activity's two observers; only
     * onDeviceChanged changes it.
     */
    private var observedDevice: Device? = null
    /**
     * True only when the auto-start switch is on and auto start is paid; recomputed in
     * onPreferenceChanged.
     */
    internal var autoStart = false
    /**
     * True only with the card mode switch on and card mode paid; recomputed on each navigation.
     */
    internal var changeMode = false
    /**
     * Mirrors api_switch; when true the status line shows identification mode and both syncs use
     * api_uri instead of skud_uri.
     */
    internal var apiMode = false
    /**
     * True only with the recognition switch on and recognition paid; set by the navigation
     * listener and onPreferenceChanged.
     */
    internal var recognitionEnabled = false
    /**
     * Mirrors blocker_sw on each navigation; updateConnectionUi and findBleDevice read the
     * preference directly instead.
     */
    private var blockerEnabled = false
    /**
     * Guard for startSyncLoop: its polling coroutine runs while this is true, and clearing it ends
     * the loop after the current 10-second wait.
     */
    private var employerSyncRunning = false
    /**
     * Same guard for startResendLoop; the loop also clears it itself when both automatic resend
     * switches are off.
     */
    private var resendEnabled = false
    /**
     * Cached permission check, refreshed in onConnectButtonClick and
     * refreshPermissionAndHardwareState; the drawer connect item and the Bluetooth and location
     * buttons read this cache rather than asking the system.
     */
    private var permissionsGranted = false
    /**
     * Set when the first tester-records listener is subscribed to TesterEvents, so later taps do
     * not subscribe again.
     */
    private var usbHandlerRegistered = false
    /**
     * Kept, together with deviceStateObserver, so onDeviceChanged can remove exactly these
     * observers from the previous device.
     */
    private var captureStateObserver: Observer<CaptureState>? = null
    private var deviceStateObserver: Observer<ConnectionState>? = null
    /**
     * Registered in onCreate through registerActivityLaunchers; the activity result API only
     * allows registration before the activity starts.
     */
    private lateinit var bluetoothLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Intent>
    /**
     * Created anew in each onStart, registered in onResume and unregistered in onStop.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Latest tester-records listener; replaced on every tap of the records item.
     */
    private var resendListener: ((Any?) -> Unit)? = null
    /**
     * True only while findBleDevice waits for scan results.
     */
    internal var isScanning = false
    /**
     * Holds the temperature listener added by requestTesterData.
     */
    internal var onBleReadListener: ((ByteArray) -> Unit)? = null
    /**
     * Guards requestTesterData so the temperature listener is added again only after this flag has
     * been cleared.
     */
    internal var waitingTemperature = false
    /**
     * Android 12 and later need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions to
     * scan and connect; earlier versions grant Bluetooth at install time, so only location, camera
     * and microphone are asked for there. The connect button checks every entry, so one denied
     * permission blocks connecting.
     */
    private val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    } else {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Serial card reader session created in onCreate and closed in onDestroy; the frame callback
     * set on it drives card reads.
     */
    internal lateinit var uartNfcDevice: Session
    /**
     * Checked by the resend dialog handlers and by the resend loop before a send starts; each
     * resend function clears it when it finishes, fails or stops early.
     */
    private var resendInProgress = false

    // SharedPreferences holds its listeners weakly: this field keeps the activity's one alive.
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        onPreferenceChanged(prefs, key)
    }
    /**
     * instance and sharedPreferences are set first, before anything that may read them through the
     * companion; the launchers are registered while still in onCreate, which the activity result
     * API requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        // AppSettings wraps this context; getAuthMode and startSyncLoop read their modes through
        // it.
        settings = AppSettings(this)

        // The saved language code becomes the resources locale; it must be applied before the
        // layout is inflated below, or the inflated texts keep the previous language.
        val currentLanguage = sharedPreferences.getString("language", "").toString()
        val locale = Locale(currentLanguage)
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
        // Also repeated in every onResume.
        PaidFunViewModel.checkLicense(this)

        binding = DrawerMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Init
        registerActivityLaunchers()
        // The three view models are scoped to this activity, so they survive configuration changes
        // and are shared with any fragment that asks the activity for them.
        employerViewModel = ViewModelProvider(this)[EmployerViewModel::class.java]
        bleViewModel = ViewModelProvider(this)[BleViewModel::class.java]
        paidFunViewModel = ViewModelProvider(this)[PaidFunViewModel::class.java]
        // paidFunViewModel is attached and loaded before navigation starts, because the
        // destination listener and getAuthMode read its paid flags.
        paidFunViewModel.attach(this)
        paidFunViewModel.load()

        drawerLayout = binding.drawerLayout

        // Stays disabled until updateConnectionUi reports Disconnected.
        binding.searchDeviceButton.isEnabled = false
        binding.statusText.isFocusable = true
        binding.statusText.requestFocus()
        binding.menuButton.isFocusable = false
        binding.snackBarLayout.isFocusable = false
        // Other screens reach this helper through the companion.
        snackBarManager = SnackbarHelper(this, binding.snackBarLayout)
        // Keeps employerIds equal to the ids of the stored employers, e.g. stored ids 3, 7 and 9
        // give [3, 7, 9].
        employerViewModel.employers.observe(this) {
            employerIds = it.map { e -> e.id }
        }

        // NavController
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        var previousFragment = -1
        // Runs on every navigation: it re-reads the mode switches, applies the paid flags and
        // restarts both loops, which do nothing when their loop is already running.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            apiMode = sharedPreferences.getBoolean("api_switch", false)
            // Recognition and card mode count as on only when the switch is set and the matching
            // feature is paid; an unpaid feature stays off whatever the switch says.
            recognitionEnabled = if (sharedPreferences.getBoolean("recognition_switch", false)) {
                paidFunViewModel.recognitionPaid.value == true
            } else {
                false
            }
            changeMode = if (sharedPreferences.getBoolean("change_mode_switch", false)) {
                paidFunViewModel.cardPaid.value == true
            } else {
                false
            }
            blockerEnabled = sharedPreferences.getBoolean("blocker_sw", false)
            // In api mode any of the three normal start screens is replaced by nav_api_home;
            // popping up to nav_api_home inclusively keeps a single copy of it on the back stack.
            if (destination.id == R.id.nav_home || destination.id == R.id.nav_main || destination.id == R.id.nav_identification) {
                if (apiMode) {
                    navController.navigate(
                        R.id.nav_api_home,
                        null,
                        NavOptions.Builder().setPopUpTo(R.id.nav_api_home, true).build()
                    )
                }
            }
            previousFragment = destination.id
            // Each loop decides from the current switches whether to start, keep running or stop.
            startResendLoop()
            startSyncLoop()
        }

        // Links the drawer to the graph, but the listener set next replaces the item handling.
        NavigationUI.setupWithNavController(binding.navView, navController)
        // Items already checked do nothing. Otherwise the stack is popped back to the start screen
        // so the chosen screen opens on top of it; for the start screen itself the pop is
        // inclusive, so navigating to it makes a fresh copy. Returning false leaves the checked
        // state to the branches that set it.
        binding.navView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawers()
            if (!item.isChecked) {
                val startDestination = if (apiMode) R.id.nav_api_home else R.id.nav_home
                if (item.itemId != startDestination) {
                    navController.popBackStack(startDestination, false)
                } else {
                    navController.popBackStack(startDestination, true)
                }
                when (item.itemId) {
                    R.id.nav_main -> {
                        navController.navigate(startDestination)
                        item.isChecked = true
                    }

                    R.id.nav_settings_item -> {
                        navController.navigate(R.id.nav_settings)
                        item.isChecked = true
                    }

                    R.id.nav_feedback -> {
                        sendFeedbackEmail()
                    }

                    R.id.nav_guide -> {
                        openUserGuide()
                    }

                    R.id.nav_resend -> {
                        showResendDialog(this)
                    }

                    // The toast shows the folder path straight away while reportCrash runs in a
                    // main-thread coroutine.
                    R.id.nav_save_logs -> {
                        val logDir =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/SavedLogs/")
                        mainScope.launch {
                            reportCrash(this@MainActivity)
                        }
                        Toast.makeText(
                            this,
                            "Лог сохранен по пути $logDir",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // Only with a tester present; requestTesterData then waits for the temperature
                    // packet and syncs the tester's clock.
                    R.id.nav_tester_data -> {
                        if (bleDevice != null) {
                            mainScope.launch {
                                requestTesterData()
                            }
                        }
                    }

                    // Only the first listener reaches TesterEvents; later taps replace
                    // resendListener while the subscription keeps that first lambda.
                    R.id.nav_tester_records -> {
                        val device = bleDevice
                        if (device != null) {
                            device.requestRecords()
                            val listener: (Any?) -> Unit = { records -> handleTesterRecords(records) }
                            resendListener = listener
                            if (!usbHandlerRegistered) {
                                usbHandlerRegistered = true
                                TesterEvents.subscribe(listener)
                            }
                        }
                    }

                    else -> {
                        // Any other item id is used directly as a destination id in the graph.
                        navController.navigate(item.itemId)
                    }
                }
            }
            false
        }

        // Each frame the reader reports goes to readCard in a main-thread coroutine with the card
        // uid and type; the fin flag and frame bytes are not passed on.
        uartNfcDevice = Session()
        uartNfcDevice.setCallback(object : FrameCallback() {
            override fun onFrame(
                isFin: Boolean,
                cardType: Int,
                uid: ByteArray,
                frame: ByteArray
            ) {
                super.onFrame(isFin, cardType, uid, frame)
                mainScope.launch {
                    readCard(this@MainActivity, uid, cardType)
                }
            }
        })

        mainScope.launch {
            // Opening is deferred to a main-thread coroutine, so it runs after onCreate returns
            // instead of inside it.
            uartNfcDevice.serialPort.open("/dev/ttyS2", "115200")
        }

        binding.disconnectDeviceBtn.setOnClickListener { onDisconnectButtonClick(it) }

        binding.searchDeviceButton.setOnClickListener { onConnectButtonClick(it) }

        // Handled in onDeviceMenuItemClick, which opens the scan dialog.
        binding.navView.menu.findItem(R.id.nav_connect_device).setOnMenuItemClickListener { item ->
            onDeviceMenuItemClick(item)
        }

        // Every value set on bleViewModel.device, including null, passes through onDeviceChanged.
        bleViewModel.device.observe(this) {
            onDeviceChanged(it, navController)
        }

        // Permission check
        if (sharedPreferences.getBoolean("first_start", true)) {
            // A local launcher, separate from the permissionLauncher field; registering it here is
            // allowed because the activity has not started yet.
            val permissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                    onPermissionsResult(it)
                }
            permissionLauncher.launch(requiredPermissions)
            sharedPreferences.edit().putBoolean("first_start", false).apply()
        } else {
            // Later launches start connecting at once by running the connect button's handler.
            binding.searchDeviceButton.callOnClick()
        }

        binding.menuButton.setOnClickListener { onMenuButtonClick(it) }

        binding.bluetoothButton.setOnClickListener { onBluetoothButtonClick(it) }

        binding.locationButton.setOnClickListener { onLocationButtonClick(it) }

        binding.restartAppBtn.setOnClickListener { onRestartButtonClick(it) }

        // Press animation only; the click listeners set above stay in effect because the touch
        // listener returns false.
        attachPressAnimation(binding.searchDeviceButton)
        attachPressAnimation(binding.disconnectDeviceBtn)
        attachPressAnimation(binding.locationButton)
        attachPressAnimation(binding.bluetoothButton)
        attachPressAnimation(binding.menuButton)
        attachPressAnimation(binding.restartAppBtn)
    }

    /**
     * The receiver must be assigned here, before onResume registers it; a new object is made on
     * every start.
     */
    override fun onStart() {
        super.onStart()
        // Broadcast receiver
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Bluetooth or location changes re-check the indicators; any other action in the
                // filter, that is USB attach or detach, runs CrashRestartRoutine.
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        refreshPermissionAndHardwareState()
                    }

                    LocationManager.PROVIDERS_CHANGED_ACTION -> {
                        refreshPermissionAndHardwareState()
                    }

                    else -> {
                        mainScope.launch {
                            CrashRestartRoutine(this@MainActivity)()
                        }
                    }
                }
            }
        }
        // Recreated on every start and stored in the companion for other screens.
        cameraController = CameraController(this)
        cameraController.initCamera(EmptyAction)
        var versionName: String? = packageManager.getPackageInfo(packageName, 0).versionName
        // Terminal builds show a trailing "t" after the version name.
        if (SplashActivity.isTerminalMode) {
            versionName = versionName + "t"
            // Each onStart in terminal mode starts another scheduler chain.
            startRestartScheduler()
            Log.d("DDD1", "Is term connected: " + UsbScaleReader.isDevicePresent(this))
            // Connects the USB scale reader on every terminal start; the log line above only
            // reports whether the device is present.
            UsbScaleReader(this).connect()
            // hide_status_bars_switch decides both bars and immersive mode together; with no
            // device manager these calls do nothing.
            if (sharedPreferences.getBoolean("hide_status_bars_switch", false)) {
                SplashActivity.deviceManager?.setStatusBarVisible(false)
                SplashActivity.deviceManager?.setNavigationBarVisible(false)
                SplashActivity.deviceManager?.setImmersive(true)
            } else {
                SplashActivity.deviceManager?.setStatusBarVisible(true)
                SplashActivity.deviceManager?.setNavigationBarVisible(true)
                SplashActivity.deviceManager?.setImmersive(false)
            }
        }
        // The version text is filled on every start, after the terminal suffix has been added.
        binding.versionText.text = getString(R.string.version, versionName)
    }

    /**
     * Indicators are refreshed first, so returning from a settings screen shows the new state at
     * once.
     */
    override fun onResume() {
        super.onResume()
        refreshPermissionAndHardwareState()
        PaidFunViewModel.checkLicense(this)
        settingsRequested = false

        // USB attach and detach are in the filter so the receiver's else branch reacts to them.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        registerReceiver(broadcastReceiver, filter)
        // The listener field keeps the registration alive for as long as the activity exists.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Stops any running test when the screen loses focus; the link itself stays open until
     * onDestroy or a disconnect.
     */
    override fun onPause() {
        super.onPause()
        bleDevice?.stopTest()
        Log.d("DDD1", "Tester disconnected")
    }

    /**
     * Pairs with the registration in onResume.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tester is disconnected before the serial reader is closed.
        bleDevice?.disconnect()
        uartNfcDevice.close()
    }

    /**
     * A press outside the focused text field hides the keyboard, and the event is then passed on
     * unchanged, so the touched view still gets it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val currentFocus = currentFocus
            if (currentFocus is EditText) {
                val rect = Rect()
                currentFocus.getGlobalVisibleRect(rect)
                // getGlobalVisibleRect and rawX/rawY are both in screen coordinates, so the
                // contains test compares like with like.
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    Log.i("DDD1", "Keyboard closed")
                    mainScope.launch {
                        hideKeyboard(currentFocus, this@MainActivity)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Moves the two observers from the previous device to the new one, so only the current
     * device's state changes reach the UI.
     */
    private fun onDeviceChanged(device: Device?, navController: NavController) {
        // When the device changes, both observers are removed from the old one and all three
        // fields are cleared before anything else.
        observedDevice?.let { current ->
            if (current != device) {
                captureStateObserver?.let { obs ->
                    current.testState.removeObserver(obs)
                }
                deviceStateObserver?.let { stateObs ->
                    current.state.removeObserver(stateObs)
                }
                captureStateObserver = null
                deviceStateObserver = null
                observedDevice = null
            }
        }

        // A null device means no tester at all, so the UI shows Disconnected and nothing is
        // observed.
        if (device == null) {
            setConnectionState(ConnectionState.Disconnected)
            return
        }

        // The same device already carries both observers, so adding them again would double every
        // callback.
        if (observedDevice == device && captureStateObserver != null && deviceStateObserver != null) {
            return
        }

        val captureObserver = Observer<CaptureState> { state ->
            onCaptureStateChanged(navController, state)
        }
        val connectionObserver = Observer<ConnectionState> { state ->
            onConnectionStateChanged(device, navController, state)
        }

        // Both observers are bound to this activity's lifecycle, so LiveData stops delivering to
        // them once it is destroyed.
        device.testState.observe(this, captureObserver)
        device.state.observe(this, connectionObserver)

        observedDevice = device
        captureStateObserver = captureObserver
        deviceStateObserver = connectionObserver
    }

    /**
     * Runs on any preference write while registered; unlike the navigation listener it leaves
     * changeMode and blockerEnabled unchanged.
     */
    private fun onPreferenceChanged(prefs: SharedPreferences, key: String?) {
        Log.i("DDD1", "Shared changed")
        apiMode = prefs.getBoolean("api_switch", false)
        // Auto start counts only when the switch is set and the feature is paid.
        autoStart = prefs.getBoolean(
            "auto_start_switch",
            false
        ) && paidFunViewModel.autoStartPaid.value == true
        recognitionEnabled = prefs.getBoolean("recognition_switch", false)
                && paidFunViewModel.recognitionPaid.value == true
        Log.e("DDD1", "Shared changed")
        // Restarting the loops lets a switch change start or stop resending and syncing without
        // navigating.
        startResendLoop()
        startSyncLoop()
    }

    /**
     * Opens the alcohol screen when a test needs the user and the app is on one of the capture
     * screens, and decides whether the drawer button is visible.
     */
    private fun onCaptureStateChanged(navController: NavController, state: CaptureState) {
        // Blow and Wait are the states in which the user must act.
        val isOverlayRequired = state == CaptureState.Blow || state == CaptureState.Wait
        val currentDestination = navController.currentDestination
        val captureDestinations = listOf(
            R.id.nav_home,
            R.id.nav_main,
            R.id.nav_identification,
            R.id.nav_waiting,
            R.id.thermometerFragment
        )
        // A null destination counts as not being on a capture screen.
        val isOnCaptureScreen = currentDestination?.id in captureDestinations

        Log.i("DevTag", "State: ${state.name}")

        // Example: Blow on nav_home opens nav_alco and hides the menu button; Blow while already
        // on nav_alco matches neither branch and the button stays hidden; Result always shows it
        // again.
        if (isOverlayRequired && isOnCaptureScreen) {
            Log.i("DevTag", "Navigated to Alco")
            navController.navigate(R.id.nav_alco)
            binding.menuButton.visibility = View.INVISIBLE
        } else if (state == CaptureState.Result || currentDestination?.id != R.id.nav_alco) {
            binding.menuButton.visibility = View.VISIBLE
        }
    }

    /**
     * Turns device link states into status text, drawer items and the paid-feature checks.
     */
    private fun onConnectionStateChanged(device: Device, navController: NavController, state: ConnectionState) {
        when (state) {
            ConnectionState.Connecting -> {
                updateConnectionUi(ConnectionState.Connecting)
            }

            // Pairing only hides the search button and changes the text; the indicator image keeps
            // its previous state.
            ConnectionState.Pairing -> {
                binding.searchDeviceButton.visibility = View.INVISIBLE
                binding.statusText.text = "Сопряжение..."
            }

            ConnectionState.Connected -> {
                updateConnectionUi(ConnectionState.Connected)
                // Tester data and records items are offered only for the BLE tester client.
                if (device is AlcoTesterBleClient) {
                    binding.navView.menu.findItem(R.id.nav_tester_data).setVisible(true)
                    binding.navView.menu.findItem(R.id.nav_tester_records).setVisible(true)
                }
                mainScope.launch {
                    PaidFunCheckRoutine(this@MainActivity, device)()
                }
                // Each Connected state adds another observer on paidFunctions; Disconnected
                // removes all of this activity's observers from it.
                paidFunViewModel.paidFunctions.observe(this) {
                    PreferenceApplyLambda(this, device, navController)(it)
                }
            }

            ConnectionState.Disconnected -> {
                updateConnectionUi(ConnectionState.Disconnected)
                paidFunViewModel.paidFunctions.removeObservers(this)
                mainScope.launch {
                    PaidFunRefreshRoutine(this@MainActivity)()
                }
                // Hides the tester items that Connected may have shown.
                binding.navView.menu.findItem(R.id.nav_tester_data).setVisible(false)
                binding.navView.menu.findItem(R.id.nav_tester_records).setVisible(false)
                // The sync loop is re-evaluated, since its start rule depends on the current mode.
                startSyncLoop()
                // Clears the keep-screen-on flag when the tester goes away.
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            else -> Unit
        }
    }

    /**
     * Marks the search as cancelled, so isSearchCancelled reports true until restartSearch clears
     * it.
     */
    private fun onDisconnectButtonClick(view: View) {
        searchCancelled = true
        bleDevice?.disconnect()
    }

    /**
     * Checks every required permission, makes sure a device object exists, then starts
     * ConnectRoutine on the main thread.
     */
    private fun onConnectButtonClick(view: View) {
        permissionsGranted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!permissionsGranted) {
            showAppSettingsDialog(this)
            setConnectionState(ConnectionState.Disconnected)
            return
        }

        // With no device yet, a BLE tester client is created and published so onDeviceChanged
        // observes it from the start.
        if (bleDevice == null) {
            bleDevice = AlcoTesterBleClient(this, snackBarManager)
            bleViewModel.device.value = bleDevice
        }

        // With a USB tester attached, Bluetooth and location are not needed and their checks are
        // skipped.
        if (!DingoDeviceController.isAttached(this) && !DingoUsbDevice.isAttached(this)) {
            if (!isBluetoothReady() || !isLocEnabled()) {
                setConnectionState(ConnectionState.Disconnected)
                return
            }
        }
        // The status shows Connecting before ConnectRoutine runs.
        updateConnectionUi(ConnectionState.Connecting)
        mainScope.launch {
            ConnectRoutine(this@MainActivity)()
        }
    }

    /**
     * Returns true in every branch so the menu treats the tap as handled.
     */
    private fun onDeviceMenuItemClick(item: MenuItem): Boolean {
        binding.drawerLayout.closeDrawers()
        if (!permissionsGranted) {
            showAppSettingsDialog(this)
            setConnectionState(ConnectionState.Disconnected)
            return true
        }

        // Without Bluetooth or location the tap ends here; the checks have already shown the
        // dialog for the missing one.
        if (!isBluetoothReady() || !isLocEnabled()) {
            return true
        }

        // A device that is already connected is not replaced by a new scan.
        val state = bleDevice?.state?.value
        if (state == ConnectionState.Connected) {
            snackBarManager.show(
                "Устройство уже подключено",
                android.R.drawable.ic_dialog_alert
            )
            return true
        }

        showDeviceScanDialog(this)
        return true
    }

    /**
     * The results are not inspected; the connect button checks the permissions again itself.
     */
    private fun onPermissionsResult(results: Map<String, Boolean>) {
        binding.searchDeviceButton.callOnClick()
    }

    /**
     * Opening the drawer shows the current local IP, or dashes when there is none.
     */
    private fun onMenuButtonClick(view: View) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val ip = NetworkUtils.getLocalIp()
            if (ip != null) {
                binding.ipText.text = "IP: $ip"
            } else {
                binding.ipText.text = "IP: - - -"
            }
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * The result is not used; isBluetoothReady is called for the enable dialog it shows when
     * Bluetooth is off.
     */
    private fun onBluetoothButtonClick(view: View) {
        if (!permissionsGranted) {
            showAppSettingsDialog(this)
            return
        }
        isBluetoothReady()
    }

    private fun onLocationButtonClick(view: View) {
        if (!permissionsGranted) {
            showAppSettingsDialog(this)
            return
        }
        isLocEnabled()
    }

    private fun onRestartButtonClick(view: View) {
        showRestartDialog(this)
    }

    /**
     * Set by the disconnect button and cleared by restartSearch; read through isSearchCancelled.
     */
    private var searchCancelled = false

    /**
     * Lists nearby devices whose names start with SENTECH while a scan runs, and connects the
     * chosen one as a DingoDevice.
     */
    private fun showDeviceScanDialog(context: Context) {
        // Reading device names needs the connect permission, so without it no dialog is shown.
        if (!hasBluetoothConnectPermission()) return

        // The adapter's rows and devicesList grow together, so a row index selects the matching
        // BluetoothDevice.
        val adapter = ArrayAdapter<String>(
            context,
            android.R.layout.simple_list_item_1,
        )

        val devicesList = ArrayList<BluetoothDevice>()
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val scanner = bluetoothManager.adapter.bluetoothLeScanner

        // A device is listed once per name: adapter.getPosition returns -1 for a name not yet
        // shown, so repeated advertisements are dropped.
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.device.name
                if (name != null && hasBluetoothConnectPermission() && adapter.getPosition(name) < 0 &&
                    name.startsWith("SENTECH", ignoreCase = true)
                ) {
                    adapter.add(name)
                    devicesList.add(result.device)
                }
            }
        }

        // Low latency with all matches reports every advertisement as soon as possible while the
        // dialog is open.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        // An empty filter matches every device; the name test in the callback does the selection.
        scanner.startScan(
            listOf(ScanFilter.Builder().build()),
            scanSettings,
            scanCallback
        )

        val builder = MaterialAlertDialogBuilder(context, R.style.DialogTheme)
        builder.setTitle(R.string.select_device)
        builder.setAdapter(adapter) { _, index ->
            val connectionState = bleDevice?.state?.value
            // With a device already connected, a pick does nothing.
            if (connectionState == ConnectionState.Connected) return@setAdapter

            // The scan is stopped before connecting, and the chosen device replaces bleDevice and
            // is published to the view model.
            scanner.stopScan(scanCallback)
            bleDevice = DingoDevice(this)
            bleViewModel.device.value = bleDevice
            bleDevice?.connect(devicesList[index])
            // The chosen device's name is saved under dingo_device.
            sharedPreferences.edit().putString("dingo_device", devicesList[index].name).apply()
        }
        // Cancelling the dialog, by its button or by tapping outside, also stops the scan.
        builder.setOnCancelListener {
            scanner.stopScan(scanCallback)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }

        builder.create().show()
    }

    /**
     * When the app is on the identification, alcohol or result screen and no test is running,
     * returns to nav_home.
     */
    private fun updateNavigationVisibility() {
        val visibleFragments = listOf(
            R.id.nav_identification,
            R.id.nav_alco,
            R.id.nav_result
        )
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navigationController = navHostFragment.navController
        val currentDestination = navigationController.currentDestination
        // No destination yet means nothing is popped.
        if (currentDestination != null && currentDestination.id in visibleFragments) {
            if (!AlcoFragment.isRunning()) {
                navigationController.popBackStack(R.id.nav_home, false)
            }
        }
    }

    /**
     * Sets the status text, indicator and search button for a connection state; in api mode it
     * always shows identification mode and returns.
     */
    private fun updateConnectionUi(state: ConnectionState) {
        if (apiMode) {
            binding.statusText.text =
                "Режим идентификации"
            binding.statusImage.setImageResource(R.drawable.indicator_active)
            return
        }

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navHostFragment.navController

        when (state) {
            ConnectionState.Connecting -> {
                // An attached USB tester that needs PC mode shows that request instead of
                // Connecting and leaves the search button as it is.
                if (DingoDeviceController.isAttached(this) && DingoDeviceController.needsPcMode()) {
                    binding.statusText.text =
                        "Переключите тумблер алкотестера в PC MODE"
                    binding.statusImage.setImageResource(R.drawable.indicator_disconnected)
                    return
                }

                binding.statusText.setText(R.string.connecting)
                binding.statusImage.setImageResource(R.drawable.indicator_inactive)
                binding.searchDeviceButton.isEnabled = false
                // A Connecting state also leaves test screens when no test is running.
                updateNavigationVisibility()
                binding.searchDeviceButton.visibility = View.GONE
            }

            ConnectionState.Disconnected -> {
                binding.statusText.setText(R.string.disconnected)
                binding.statusImage.setImageResource(R.drawable.indicator_disconnected)
                binding.searchDeviceButton.isEnabled = true
                updateNavigationVisibility()
            }

            ConnectionState.Connected -> {
                // With the blocker switch on, the connected text tells whether BlockerManager is
                // locked.
                if (sharedPreferences.getBoolean("blocker_sw", false)) {
                    val name = if (BlockerManager.lockMode) {
                        R.string.blocker_locked
                    } else {
                        R.string.blocker_unlocked
                    }
                    binding.statusText.setText(name)
                } else {
                    binding.statusText.setText(R.string.connected)
                }
                binding.statusImage.setImageResource(R.drawable.indicator_active)
                binding.searchDeviceButton.isEnabled = false
                binding.searchDeviceButton.visibility = View.GONE
            }

            else -> Unit
        }
    }

    /**
     * Scans for up to 15 seconds for the first device that matches the saved address and name
     * rules, connects it and publishes it; with no match the state becomes Disconnected.
     */
    internal suspend fun findBleDevice() {
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        // Without the connect permission or with Bluetooth off, it returns at once and leaves the
        // state unchanged.
        if (!hasBluetoothConnectPermission() || !adapter.isEnabled) {
            return
        }
        val scanner = adapter.bluetoothLeScanner
        // Completed by the first matching scan result; the 15-second wait below ends as soon as it
        // is.
        val foundDevice = CompletableDeferred<Pair<Device, BluetoothDevice>>()
        // Comma-separated addresses; blank parts are dropped, so "a,,b" gives [a, b].
        val blockerMacs =
            (sharedPreferences.getString("blocker_macs", "") ?: "").split(",").filter { !it.isBlank() }
        val selectedMac =
            sharedPreferences.getString("tester_mac", "") ?: ""
        // The blocker switch decides which rule matches: blocker addresses and prefixes, or the
        // tester address and names.
        val blockerSwitch = sharedPreferences.getBoolean("blocker_sw", false)
        var deviceFound = false

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Scan callbacks keep arriving after the first match; this flag ignores them.
                if (deviceFound) return
                val device = if (blockerSwitch) {
                    findDeviceInList(result.device, blockerMacs)
                } else {
                    findDeviceByName(result.device, selectedMac)
                }
                if (device != null) {
                    deviceFound = true
                    foundDevice.complete(device to result.device)
                }
            }
        }

        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(false)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        scanner.startScan(
            listOf(ScanFilter.Builder().build()),
            scanSettings,
            scanCallback
        )

        isScanning = true
        // withTimeoutOrNull turns a timeout into null, which the branch below treats as no device
        // found.
        val scanResult = withTimeoutOrNull(15000L) { foundDevice.await() }

        // The scan is stopped on both outcomes before the result is used.
        stopBleScan(scanner, scanCallback)
        isScanning = false

        // The found device becomes bleDevice and is published before connect, so its state changes
        // are already observed.
        if (scanResult != null) {
            val device = scanResult.first
            val bluetoothDevice = scanResult.second
            bleDevice = device
            bleViewModel.device.value = bleDevice
            device.connect(bluetoothDevice)
        } else {
            setConnectionState(ConnectionState.Disconnected)
        }
    }

    /**
     * Any exception from stopScan is caught and discarded, so stopping never throws to the caller.
     */
    internal fun stopBleScan(scanner: BluetoothLeScanner, scanCallback: ScanCallback) {
        runCatching {
            scanner.stopScan(scanCallback)
        }
    }

    /**
     * Returns a new tester client when the name is one of its supported names, or a new
     * DingoDevice when the name starts with one of its prefixes, in that order.
     */
    internal fun findDeviceByName(result: BluetoothDevice, testerMac: String): Device? {
        if (!hasBluetoothConnectPermission()) {
            return null
        }
        // An empty saved address accepts any device; otherwise only the device with that exact
        // address passes.
        if (testerMac.isNotEmpty() && testerMac != result.address) {
            return null
        }
        val name = result.name ?: return null
        // Both objects are created only to read their name lists; the one that matches is returned
        // and the other is dropped.
        val testerClient = AlcoTesterBleClient(this, snackBarManager)
        val dingoDevice = DingoDevice(this)
        if (testerClient.supportedNames.any { name == it }) {
            return testerClient
        } else if (dingoDevice.namePrefixes.any { name.startsWith(it) }) {
            return dingoDevice
        }
        return null
    }

    /**
     * Returns a new BlockerManager when the device name starts with one of its prefixes and its
     * address passes the list test.
     */
    internal fun findDeviceInList(result: BluetoothDevice, blockerMacs: List<String>): Device? {
        if (!hasBluetoothConnectPermission()) {
            return null
        }

        // An empty list accepts any address; otherwise the address must be in the list.
        if (blockerMacs.isNotEmpty() && !blockerMacs.contains(result.address)) {
            return null
        }
        val name = result.name ?: return null
        val blockerDevice = BlockerManager(this, snackBarManager)

        if (blockerDevice.namePrefixes.any { name.startsWith(it) }) {
            return blockerDevice
        }
        return null
    }

    /**
     * Expects one PEM block holding a PKCS#8 encoded RSA key; a key in another encoding fails in
     * generatePrivate.
     */
    private fun loadPrivateKey(pemString: String): PrivateKey {
        return PemReader(StringReader(pemString)).use { reader ->
            val privateKeyBytes = reader.readPemObject().content
            val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
            KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        }
    }

    /**
     * The positive button marks settingsRequested before leaving for the location settings screen.
     */
    private fun showLocationDialog(context: Context) {
        MaterialAlertDialogBuilder(context, R.style.DialogTheme).apply {
            setTitle(R.string.location_title)
            setMessage(R.string.location_message)
            setPositiveButton(R.string.enable) { _, _ ->
                settingsRequested = true
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            create().show()
        }
    }

    /**
     * The result of the enable request is handled by the Bluetooth state broadcast and the next
     * onResume.
     */
    private fun showEnableBluetoothDialog(context: Context) {
        MaterialAlertDialogBuilder(context, R.style.DialogTheme).apply {
            setTitle(R.string.bluetooth_title)
            setMessage(R.string.bluetooth_message)
            setPositiveButton(R.string.enable) { _, _ ->
                val enableBtIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                bluetoothLauncher.launch(enableBtIntent)
            }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            create().show()
        }
    }

    /**
     * The app-details screen is opened for this package, where the user can grant the permissions.
     */
    private fun showAppSettingsDialog(context: Context) {
        MaterialAlertDialogBuilder(context, R.style.DialogTheme).apply {
            setTitle(R.string.permissions_title)
            setMessage(R.string.permissions_message)
            setPositiveButton(R.string.open_settings) { _, _ ->
                val settingsIntent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                settingsRequested = true
                startActivity(settingsIntent)
            }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            create().show()
        }
    }

    /**
     * Returns false and shows the enable dialog when Bluetooth is off; a device with no adapter
     * counts as ready.
     */
    private fun isBluetoothReady(): Boolean {
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        return if (adapter != null && !adapter.isEnabled) {
            showEnableBluetoothDialog(this)
            false
        } else true
    }

    /**
     * Reports whether location is on without showing any dialog; an attached USB tester counts as
     * ready.
     */
    fun isLocationReady(): Boolean {
        if (isUsbDeviceReady()) return true

        return try {
            val locationMode = Settings.Secure.getInt(
                contentResolver,
                Settings.Secure.LOCATION_MODE
            )
            when (locationMode) {
                Settings.Secure.LOCATION_MODE_OFF -> false
                else -> true
            }
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    /**
     * Shows the location dialog when location is off; a missing setting counts as off.
     */
    private fun isLocEnabled() : Boolean {
        return try {
            val locationMode: Int = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)

            when (locationMode) {
                Settings.Secure.LOCATION_MODE_OFF -> {
                    showLocationDialog(this)
                    false
                }
                else -> true
            }
        } catch (e: Settings.SettingNotFoundException) {
            Log.e("DDD1", "isLocEnabled: ", e)
            false
        }
    }

    /**
     * True when either USB tester controller reports an attached device.
     */
    private fun isUsbDeviceReady(): Boolean {
        return DingoDeviceController.isAttached(this) || DingoUsbDevice.isAttached(this)
    }

    /**
     * Android 12 and later use BLUETOOTH_CONNECT; earlier versions use BLUETOOTH.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both callbacks are empty: the Bluetooth prompt's outcome comes back through the state
     * broadcast and onResume.
     */
    private fun registerActivityLaunchers() {
        bluetoothLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    /**
     * Writes the state into the current device's LiveData, which reaches onConnectionStateChanged
     * through the observer; with no device only the UI changes. LiveData value writes must happen
     * on the main thread.
     */
    internal fun setConnectionState(
        state: ConnectionState,
        updateUi: Boolean = true
    ) {
        bleDevice?.state?.value = state
        if (updateUi) updateConnectionUi(state)
    }

    /**
     * ACTION_SENDTO with bare mailto: data limits the chooser to mail apps; the recipient goes in
     * EXTRA_EMAIL.
     */
    private fun sendFeedbackEmail(
        recipient: String = "support@vendor.example"
    ) {
        val email = Intent(
            Intent.ACTION_SENDTO
        ).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        }

        startActivity(
            Intent.createChooser(
                email,
                "Выберите приложение"
            )
        )
    }

    /**
     * Opens the user guide with whichever app handles ACTION_VIEW for that address.
     */
    private fun openUserGuide() {
        val url = "https://vendor.example/wp-content/uploads/alcopost/Руководство_для_приложения.pdf"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Returns null for a null bitmap or when no face context can be built; otherwise runs
     * FaceSaveTask through SplashActivity.runSynchronized and returns its result.
     */
    private fun recognizeFace(bitmap: Bitmap?, idString: String) : String? {
        bitmap ?: return null
        val context = createFaceContext(bitmap) ?: return null
        return SplashActivity.runSynchronized(FaceSaveTask(context, this, idString, bitmap))
    }

    /**
     * Repacks the bitmap's ARGB pixels into a plain RGB byte buffer, three bytes per pixel in row
     * order, and hands it to the face service.
     */
    private fun createFaceContext(
        bitmap: Bitmap
    ): FaceContext? {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)

        val rgbByteArray =
            ByteArray(width * height * 3)

        // getPixels fills the array row by row with stride equal to width, so pixel i maps to
        // bytes 3i, 3i+1 and 3i+2; a 640x480 bitmap gives 921,600 bytes.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        (pixels.indices).forEach { i ->
            val index = i * 3
            val pixel = pixels[i]

            // toByte keeps the low 8 bits, so pixel 0xFF336699 gives 0x33, 0x66, 0x99 and the
            // alpha byte is dropped.
            rgbByteArray[index + 0] = (pixel shr 16).toByte()
            rgbByteArray[index + 1] = (pixel shr 8).toByte()
            rgbByteArray[index + 2] = (pixel shr 0).toByte()
        }

        return SplashActivity.service.createContextFromFrame(
            rgbByteArray,
            width,
            height,
            FaceContext.Format.FORMAT_RGB,
            0
        )
    }

    /**
     * Checks card mode first, then recognition, then no-auth, and returns the first whose setting
     * is on and whose feature is paid; no-auth depends on the card feature being paid.
     */
    internal fun getAuthMode(): AuthMode {
        if (settings.isCardMode() && paidFunViewModel.cardPaid.value == true) {
            return AuthMode.CARD
        }
        if (settings.isRecognitionMode() && paidFunViewModel.recognitionPaid.value == true) {
            return AuthMode.RECOG
        }
        if (settings.isNoAuthMode() && paidFunViewModel.cardPaid.value == true) {
            return AuthMode.NO_AUTH
        }
        return AuthMode.EMPTY
    }

    /**
     * Reads both queues fresh when the dialog opens and offers one button per target while either
     * queue has items.
     */
    private fun showResendDialog(context: Context) {
        val builder = MaterialAlertDialogBuilder(context, R.style.DialogTheme)
        // A missing key yields "[]", so an empty queue parses to an empty array.
        val skudResultsJson = JSONArray(getSharedPreferences("skud_results", MODE_PRIVATE).getString("results", "[]"))
        val telegramResultJson = JSONArray(getSharedPreferences("telegram_results", MODE_PRIVATE).getString("results", "[]"))

        builder.apply {
            setTitle("Переотправка")
            // The counts in the message are taken at this moment; the buttons use the same arrays.
            if (skudResultsJson.length() > 0 || telegramResultJson.length() > 0) {
                setMessage(
                    """
                    У вас есть неотправленные результаты. Для отправки нажмите одну из кнопок ниже.
                    Неотправленных результатов в Скуд: ${skudResultsJson.length()}
                    Неотправленных результатов в Telegram: ${telegramResultJson.length()}
                    Для закрытия этого окна - нажмите за его пределами.
                """.trimIndent()
                )
                setPositiveButton("Telegram") { dialog, _ -> onTelegramResendConfirmed(telegramResultJson, dialog) }
                setNegativeButton("Скуд") { dialog, _ -> onSkudResendConfirmed(skudResultsJson, dialog) }
            } else {
                setMessage("Нет неотправленных результатов")
                setNegativeButton(R.string.cancel) { dialog, _ -> onResendDialogDismiss(dialog) }
            }
        }
        builder.create().show()
    }

    /**
     * Refuses an empty queue or a resend already in progress; otherwise starts the Telegram resend
     * and closes the dialog.
     */
    private fun onTelegramResendConfirmed(
        telegramResultJson: JSONArray,
        dialog: DialogInterface
    ) {
        if (telegramResultJson.length() <= 0) {
            snackBarManager.show(getString(R.string.nothing_to_resend), R.drawable.ic_resend)
            return
        }
        if (resendInProgress) {
            snackBarManager.show(getString(R.string.resend_in_progress), R.drawable.ic_resend)
            return
        }
        // resendInProgress is set after the send is launched.
        resendTelegramResults(telegramResultJson)
        resendInProgress = true
        dialog.dismiss()
    }

    /**
     * Same checks as the Telegram handler, but resendInProgress is set before the send is
     * launched.
     */
    private fun onSkudResendConfirmed(
        skudResultsJson: JSONArray,
        dialog: DialogInterface
    ) {
        if (skudResultsJson.length() <= 0) {
            snackBarManager.show(getString(R.string.nothing_to_resend), R.drawable.ic_resend)
            return
        }
        if (resendInProgress) {
            snackBarManager.show(getString(R.string.resend_in_progress), R.drawable.ic_resend)
            return
        }
        resendInProgress = true
        resendSkudResults(skudResultsJson)
        dialog.dismiss()
    }

    private fun onResendDialogDismiss(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * triggerRebirth restarts the whole app process.
     */
    private fun showRestartDialog(context: Context) {
        MaterialAlertDialogBuilder(context, R.style.DialogTheme).apply {
            setTitle(R.string.restart_title)
            setMessage(R.string.restart_message)
            setPositiveButton(R.string.restart) { _, _ ->
                ProcessPhoenix.triggerRebirth(context)
            }
            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            create().show()
        }
    }

    // Checks once, waits 30 seconds and schedules the next check
    private fun startRestartScheduler() {
        // Runs on the IO scope, and each run launches the next one 30 seconds later, so the chain
        // never ends on its own.
        ioScope.launch {
            // A comma-separated list of weekday numbers as DayOfWeek.getValue gives them, Monday 1
            // to Sunday 7; the default "0" matches no day.
            val restartDays = sharedPreferences.getString("restart_days", "0").toString().split(",")
            val restartTimePref = sharedPreferences.getString("restart_time", "00:00").toString()
            // An unset last_restart defaults to yesterday, so a device never restarted can restart
            // today.
            val lastRestart = LocalDate.parse(
                sharedPreferences.getString("last_restart", LocalDate.now().minusDays(1).toString())
            )
            // restart_time must be HH:mm; any other text throws in the coroutine.
            val restartTime = LocalTime.parse(restartTimePref, DateTimeFormatter.ofPattern("HH:mm"))
            val current = LocalDate.now()

            Log.d(TAG, "Restart days: $restartDays")
            Log.d(TAG, "Restart time: $restartTime")
            Log.d(TAG, "Current time: ${LocalTime.now()}")
            Log.d(TAG, "Current date: $current")
            Log.d(TAG, "Last restart: $lastRestart")

            Log.i(TAG, "${restartDays.contains(current.dayOfWeek.value.toString())} ${LocalTime.now() >= restartTime} ${current > lastRestart}")

            // All three must hold: with restart_days "1,5", restart_time "03:00", a Friday at
            // 03:10 and last_restart on Thursday, the device reboots; at 02:50, or with
            // last_restart already today, it does not.
            val shouldRestart =
                restartDays.contains(current.dayOfWeek.value.toString()) &&
                        LocalTime.now() >= restartTime &&
                        current > lastRestart

            if (shouldRestart) {
                // Written at once (commit), so the date is on disk before the reboot.
                sharedPreferences.edit()
                    .putString("last_restart", LocalDate.now().toString())
                    .commit()
                // With no device manager nothing happens, but last_restart is already saved, so no
                // restart is tried again that day.
                SplashActivity.deviceManager?.reboot()
            }

            // Waits 30 seconds between checks.
            delay(30000)
            startRestartScheduler()
        }
    }

    /**
     * Read by code outside this class to learn whether the user stopped the search.
     */
    fun isSearchCancelled() = searchCancelled

    /**
     * Starts one IO polling loop that every 10 seconds starts an employee sync, a server time sync
     * or both when the network is up; the loop is stopped by clearing employerSyncRunning.
     */
    private fun startSyncLoop() {
        Log.i("DDD1", "$apiMode $changeMode $recognitionEnabled $employerSyncRunning")
        val autoservers = settings.isAutoEmployeeSync()
        val autotime = settings.isAutoTimeSync()
        // Stops when there is neither api mode nor an auth mode, or when both automatic syncs are
        // off; e.g. api mode with only time sync on keeps the loop running.
        if ((!apiMode && getAuthMode() == AuthMode.EMPTY) || (!autoservers && !autotime)) {
            employerSyncRunning = false
        } else if (!employerSyncRunning) {
            employerSyncRunning = true
            // The switch values are taken once here, so changes reach the loop only after it has
            // stopped and started again.
            CoroutineScope(Dispatchers.IO).launch {
                while (employerSyncRunning) {
                    // No local IP means no network; the loop only shows a notice and tries again
                    // after the wait.
                    if (NetworkUtils.getLocalIp() != null) {
                        if (autoservers) {
                            startEmployerSync()
                        }
                        if (autotime) {
                            syncServerTime()
                        }
                    } else {
                        snackBarManager.showResource(R.string.no_network, R.drawable.ic_sync)
                    }
                    // startEmployerSync launches its own coroutine, so the 10-second period does
                    // not wait for a download to end; overlapping passes stop early through
                    // syncRunning.
                    delay(10000)
                }
            }
        }
    }

    /**
     * Lets code outside this class mark a resend as running or finished.
     */
    fun setResendInProgress(inProgress: Boolean) {
        resendInProgress = inProgress
    }

    fun isResendInProgress(): Boolean = resendInProgress

    /** Waits for the tester's temperature packet (TemperatureReadListener) and syncs its clock. */
    private suspend fun requestTesterData() {
        // The listener is added once; later calls only sync the tester's time again.
        if (!waitingTemperature) {
            waitingTemperature = true
            onBleReadListener = TemperatureReadListener(this).also { BleListenerRegistry.addListener(it) }
        }
        syncDeviceTime(this)
    }

    /**
     * Records are only logged.
     */
    private fun handleTesterRecords(records: Any?) {
        Log.i(TAG, "Tester records: $records")
    }

    /**
     * Re-evaluates both loops after settings change; each starts only if it is not already
     * running.
     */
    internal fun applySettings() {
        startResendLoop()
        startSyncLoop()
    }

    /**
     * Values that setLight maps to light states.
     */
    enum class PassResult {
        Passing, Passed, NotPassed
    }

    /**
     * An attached USB tester counts as available even with Bluetooth off or missing.
     */
    fun isBluetoothAvailable() : Boolean {
        if (isUsbDeviceReady()) return true
        val adapter =
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return adapter != null && adapter.isEnabled
    }

    /**
     * Clears the cancel mark and runs the connect button's handler again.
     */
    fun restartSearch() {
        searchCancelled = false
        binding.searchDeviceButton.callOnClick()
    }

    /**
     * Shows the app-settings dialog when any required permission is missing.
     */
    fun checkPermissions() {
        if (!hasAllPermissions()) {
            showAppSettingsDialog(this)
        }
    }

    /**
     * Asks the system afresh; the permissionsGranted cache is left unchanged.
     */
    fun hasAllPermissions(): Boolean {
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Api mode always counts as ready; otherwise an attached USB tester or a Connected BLE device
     * is required.
     */
    fun isDeviceReady() : Boolean {
        if (sharedPreferences.getBoolean("api_switch", false)) return true
        if (!isUsbDeviceReady()) {
            val state = bleDevice?.state?.value
            if (state != ConnectionState.Connected) return false
        }
        return true
    }

    /**
     * Reads the server's time from its root reply and sets the system clock through the device
     * manager; any failure is ignored and the next loop round tries again.
     */
    private fun syncServerTime() {
        // Only terminals set the clock, and they do it through deviceManager.
        if (!SplashActivity.isTerminalMode) {
            return
        }
        try {
            // api_uri in api mode and skud_uri otherwise; an unset address skips the request.
            val uri = if (apiMode) {
                sharedPreferences.getString("api_uri", null) ?: ""
            } else {
                sharedPreferences.getString("skud_uri", null) ?: ""
            }

            if (uri.isNotEmpty()) {
                val response = khttp.get(
                    "https://$uri/",
                    timeout = 5.0,
                    sslContext = createSslContextAlt()
                )

                Log.i("DDDSync", "Response date: ${response.jsonObject}")

                // Expects a "date" field such as yyyy-MM-dd HH:mm:ss followed by GMT and an offset
                // like +03:00.
                val date = ZonedDateTime.parse(
                    response.jsonObject.getString("date"),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'XXX")
                )

                // The fields are passed in the server's own offset, without conversion to the
                // device zone.
                SplashActivity.deviceManager
                    ?.setSystemTime(date.year, date.monthValue, date.dayOfMonth, date.hour, date.minute, date.second)
            }
        } catch (_: Exception) { }
    }

    /**
     * Runs one employee download on an IO coroutine: it asks the server for its latest change
     * mark, downloads changed employees in batches or pages, deletes local employees the server no
     * longer lists, then saves a new sync mark.
     */
    private fun startEmployerSync() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val serverUri = if (apiMode) {
                    sharedPreferences.getString("api_uri", null) ?: ""
                } else {
                    sharedPreferences.getString("skud_uri", null) ?: ""
                }
                // LocalDateTime.now() is local wall time, which toEpochSecond(ZoneOffset.UTC)
                // reads as if it were UTC, after three hours are taken off.
                val startTime = LocalDateTime.now().minusHours(3).toEpochSecond(ZoneOffset.UTC)
                var timePart = sharedPreferences.getLong("sync_time", startTime)
                // Used only for the log line below.
                val date = Date(
                    (timePart / 1_000_000_000) * 1000
                )
                Log.e("DDDSync", "Time: ${SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.getDefault()).format(date)}")
                Log.e("DDDSync", "Sync: $syncRunning")

                // Without a server address the pass shows a notice and ends before any request.
                if (serverUri.isEmpty()) {
                    snackBarManager.show(
                        getString(R.string.server_not_set),
                        android.R.drawable.ic_dialog_alert
                    )
                    return@launch
                }

                Log.w("DDDSync", "Request")

                // The only request that uses createSslContext; all later ones use
                // createSslContextAlt.
                var response = khttp.get(
                    "https://$serverUri/getemployeesmt",
                    timeout = 30.0,
                    sslContext = createSslContext()
                )

                Log.d("DDDSync", "Response: ${response.text}")

                // The reply is a bare number, trimmed and parsed as Long; the pass stops when the
                // stored mark is greater or another pass holds syncRunning. Text that is not a
                // number throws into the general catch.
                if (timePart > response.text.trim().toLong() || syncRunning) {
                    return@launch
                }
                Log.i("DDDSync", "Entered to syncr")
                // This reply is checked only for an "api" key, which picks the batched download or
                // the paged one.
                response = khttp.get(
                    "https://$serverUri/",
                    timeout = 5.0,
                    sslContext = createSslContextAlt()
                )

                syncRunning = true
                runOnUiThread {
                    setSyncTextLoading()
                }

                val employerIds = ArrayList<Long>()
                var page = 1
                var pageSize = 300

                // Without "api": all changed ids are fetched at once, then their details in
                // batches of 30 with the ids as the JSON body.
                if (!response.jsonObject.has("api")) {
                    snackBarManager.showLong(
                        "У вас устаревшая версия серверного ПО. Для лучшей стабильности обновите! Синхронизация может идти дольше.",
                        android.R.drawable.ic_dialog_alert,
                        6000L
                    )
                    response = khttp.get(
                        "https://$serverUri/getemployees?flds=i&wn=$timePart",
                        timeout = 30.0,
                        sslContext = createSslContextAlt()
                    )
                    val idsResponse = response
                    employerIds.addAll((0 until idsResponse.jsonArray.length()).map {
                        idsResponse.jsonArray.getJSONObject(it).getLong("i")
                    })

                    // Example: 65 ids give ceil(65 / 30) = 3 batches, covering ids 0 to 29, 30 to
                    // 59 and 60 to 64.
                    val syncCount = Math.ceil(employerIds.size / 30.0).toInt()
                    Log.e("DDDSync", "Sync Count: $syncCount")

                    for (idx in 0 until syncCount) {
                        val from = if (idx == 0) 0 else 30 * idx
                        var to = from + 30

                        if (to >= employerIds.size) {
                            to = employerIds.size
                        }

                        val ids = employerIds.subList(from, to)
                        response = khttp.get(
                            "https://$serverUri/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&wn=$timePart",
                            json = JSONArray(ids),
                            timeout = 30.0,
                            sslContext = createSslContextAlt()
                        )
                        val syncResponse = response.jsonArray

                        Log.e("DDDSync", "Size: ${syncResponse.length()}")

                        Log.d("DDDSync", "IDS: $ids")

                        // An empty batch reply ends the whole download, not only this batch.
                        if (syncResponse.length() == 0) break

                        for (index in 0 until syncResponse.length()) {
                            val jsonObj = syncResponse.getJSONObject(index)
                            // The photo arrives as Base64 in "l"; bytes that are not an image give
                            // a null bitmap, and the employee is then stored with a null photo.
                            val image = Base64.decode(jsonObj
                                .get("l")
                                .toString(), Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(image))
                            val photo = recognizeFace(bitmap, jsonObj.get("tn").toString())
                            employerViewModel.insert(
                                Employer(
                                    jsonObj.getString("f"),
                                    jsonObj.getString("tn"),
                                    jsonObj.getString("c"),
                                    photo,
                                    jsonObj.getInt("ta") == 1,
                                    jsonObj.getInt("tt") == 1,
                                    jsonObj.getLong("i")
                                )
                            )
                            runOnUiThread {
                                setSyncTextProgress(index, from, employerIds)
                            }
                        }
                    }
                } else {
                    // Fetches changed ids in pages of 300 ordered by change time until a page
                    // comes back short; 650 ids take pages of 300, 300 and 50, while exactly 600
                    // take a third, empty page.
                    do {
                        response = khttp.get(
                            "https://$serverUri/getemployees?flds=i&ord=mt:a&wn=$timePart&pg=$page:$pageSize",
                            timeout = 5.0,
                            sslContext = createSslContextAlt()
                        )
                        val idsResponse = response
                        employerIds.addAll((0 until idsResponse.jsonArray.length()).map {
                            idsResponse.jsonArray.getJSONObject(it).getLong("i")
                        })
                        page++
                    } while (response.jsonArray.length() == pageSize)

                    // Detail pages use page_count, 30 by default; page restarts at 1 and only
                    // feeds the progress text, since every request asks for page 1.
                    pageSize = sharedPreferences.getLong("page_count", 30L).toInt()
                    page = 1

                    // The server returns employees ordered by modification time, so each request starts after the last stored one
                    do {
                        response = khttp.get(
                            "https://$serverUri/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&ord=mt:a&wn=$timePart&pg=1:$pageSize",
                            timeout = 30.0,
                            sslContext = createSslContextAlt()
                        )
                        val syncResponse = response.jsonArray

                        for (index in 0 until syncResponse.length()) {
                            val jsonObj = syncResponse.getJSONObject(index)
                            val image = Base64.decode(jsonObj
                                .get("l")
                                .toString(), Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(image))
                            val photo = recognizeFace(bitmap, jsonObj.get("tn").toString())
                            employerViewModel.insert(
                                Employer(
                                    jsonObj.getString("f"),
                                    jsonObj.getString("tn"),
                                    jsonObj.getString("c"),
                                    photo,
                                    jsonObj.getInt("ta") == 1,
                                    jsonObj.getInt("tt") == 1,
                                    jsonObj.getLong("i")
                                )
                            )
                            // The mark advances with each saved employee, so a pass that fails
                            // midway starts the next pass after the last employee saved.
                            timePart = jsonObj.getLong("mt")
                            sharedPreferences.edit().putLong("sync_time", timePart).apply()
                            runOnUiThread {
                                setSyncTextPaged(page, pageSize, index, employerIds)
                            }
                        }
                        // Pauses 100 ms between pages.
                        delay(100)
                        page++
                    } while (response.jsonArray.length() == pageSize)
                }

                pageSize = 300
                page = 1
                employerIds.clear()

                // Fetches every id on the server, without the change filter, in pages of 300,
                // reusing the emptied employerIds list.
                do {
                    runOnUiThread {
                        setSyncTextChecking()
                    }
                    response = khttp.get(
                        "https://$serverUri/getemployees?flds=i&pg=$page:$pageSize",
                        timeout = 5.0,
                        sslContext = createSslContextAlt()
                    )
                    val idsResponse = response
                    employerIds.addAll((0 until idsResponse.jsonArray.length()).map {
                        idsResponse.jsonArray.getJSONObject(it).getLong("i")
                    })
                    page++
                } while (response.jsonArray.length() == pageSize)

                Log.d("DDDSync", "Json ids size: ${employerIds.size}")
                val missing = this@MainActivity.employerIds.filter { !employerIds.contains(it) }
                Log.e("DDDSync", "Miss: $missing")
                if (missing.isNotEmpty()) {
                    val facesDir = File(applicationInfo.dataDir + "/fsdk/faces")
                    employerViewModel.deleteMissing(missing, facesDir)
                }
                snackBarManager.show(
                    getString(R.string.sync_complete),
                    R.drawable.ic_sync,
                    true
                )
                // On success sync_time becomes startTime times 1_000_000_000, the factor the log
                // date above divides by.
                sharedPreferences.edit().putLong("sync_time", 1000000000 * startTime).apply()
                Log.e("DDDSync", response.statusCode.toString())
                runOnUiThread {
                    setSyncTextHidden()
                }
                syncRunning = false
            } catch (e: SDKException) {
                Log.e("DDDSync", "Sync (Main Activity): ", e)
                runOnUiThread {
                    setSyncTextHidden()
                }
                syncRunning = false
                snackBarManager.show(
                    "Произошла ошибка синхронизации лица. Синхронизация продолжается",
                    android.R.drawable.ic_dialog_alert
                )
            } catch (e: Exception) {
                Log.e("DDDSync", "Sync (Main Activity): ", e)
                runOnUiThread {
                    setSyncTextHidden()
                }
                syncRunning = false
                snackBarManager.show(
                    getString(R.string.sync_error),
                    android.R.drawable.ic_dialog_alert
                )
                // Only general errors are written to a log file, and only on terminals.
                writeSyncLog(e.stackTraceToString())
            }
        }
    }

    private fun setSyncTextLoading() {
        binding.syncText.visibility = View.VISIBLE
        binding.syncText.text = "Синхронизация..."
    }

    private fun setSyncTextChecking() {
        binding.syncText.visibility = View.VISIBLE
        binding.syncText.text = "Проверка синхронизации"
    }

    private fun setSyncTextHidden() {
        binding.syncText.visibility = View.GONE
    }

    /**
     * index counts within the batch and from is the batch start, so index 4 of the batch starting
     * at 30 out of 65 shows 35/65.
     */
    private fun setSyncTextProgress(index: Int, from: Int, ids: List<Long>) {
        binding.syncText.visibility = View.VISIBLE
        binding.syncText.text = "Синхронизация ${index + from + 1}/${ids.size}"
    }

    /**
     * Example: page 2 with pageSize 30 and index 4 shows 35 of the total collected id count.
     */
    private fun setSyncTextPaged(page: Int, pageSize: Int, index: Int, ids: List<Long>) {
        binding.syncText.visibility = View.VISIBLE
        binding.syncText.text = "Синхронизация ${(page - 1) * pageSize + index + 1}/${ids.size}"
    }

    /**
     * Builds a TLS context that presents the bundled client certificate and key and trusts only
     * the certificates stored in its in-memory keystore, not the system store.
     */
    private fun createSslContext(): SSLContext {
        val clientCertBytes = resources.openRawResource(R.raw.client_cert).readBytes()
        val serverCertBytes = resources.openRawResource(R.raw.server_cert).readBytes()
        val keyPem = resources.openRawResource(R.raw.client_key).bufferedReader(Charsets.UTF_8).use { it.readText() }

        val clientCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(clientCertBytes)) as X509Certificate
        val serverCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(serverCertBytes)) as X509Certificate
        val privateKey = loadPrivateKey(keyPem)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setCertificateEntry("client_cert", clientCert)
        keyStore.setCertificateEntry("server_cert", serverCert)
        // The key entry and the key manager must use the same password, or KeyManagerFactory.init
        // cannot read the key.
        keyStore.setKeyEntry("client_key", privateKey, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(), arrayOf(clientCert))

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray())
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialised with this keystore, the trust manager uses its two certificate entries as
        // the only trust anchors.
        trustManagerFactory.init(keyStore)

        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())
        return sslContext
    }

    /**
     * Builds its context with the same steps and resources as createSslContext; every request
     * except getemployeesmt uses this one, and each call reads the resources and builds a new
     * context.
     */
    private fun createSslContextAlt(): SSLContext {
        val clientCertBytes = resources.openRawResource(R.raw.client_cert).readBytes()
        val serverCertBytes = resources.openRawResource(R.raw.server_cert).readBytes()
        val keyPem = resources.openRawResource(R.raw.client_key).bufferedReader(Charsets.UTF_8).use { it.readText() }

        val clientCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(clientCertBytes)) as X509Certificate
        val serverCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(serverCertBytes)) as X509Certificate
        val privateKey = loadPrivateKey(keyPem)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setCertificateEntry("client_cert", clientCert)
        keyStore.setCertificateEntry("server_cert", serverCert)
        keyStore.setKeyEntry("client_key", privateKey, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(), arrayOf(clientCert))

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray())
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)

        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())
        return sslContext
    }

    /**
     * Recomputes the permission cache, disconnects when neither USB nor Bluetooth is available,
     * and sets the Bluetooth and location indicators when permissions are granted.
     */
    private fun refreshPermissionAndHardwareState() {
        permissionsGranted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Location counts as on when the network provider is enabled.
        val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
        val isBluetoothEnabled = bluetoothAdapter?.isEnabled == true

        val isUsbReady = DingoDeviceController.isAttached(this) || DingoUsbDevice.isAttached(this)
        // The disconnect runs without a UI update here; the indicator branch below updates the
        // status when permissions are granted.
        if (!isUsbReady && !isBluetoothEnabled) {
            bleDevice?.disconnect()
            setConnectionState(ConnectionState.Disconnected, false)
        }

        if (permissionsGranted) {
            if (isLocationEnabled) {
                setButtonActive(binding.locationButton, true)
            } else {
                setButtonActive(binding.locationButton, false)
            }

            if (isBluetoothEnabled || isUsbReady) {
                setButtonActive(binding.bluetoothButton, true)
            } else {
                setButtonActive(binding.bluetoothButton, false)
                setConnectionState(ConnectionState.Disconnected)
            }
        }
    }

    /**
     * An active indicator also disables its button, since there is nothing to enable; an inactive
     * one enables it so a tap can open the enable dialog.
     */
    private fun setButtonActive(
        button: View,
        active: Boolean = false
    ) {
        if (active) {
            button.setBackgroundResource(R.drawable.indicator_active)
            button.isEnabled = false
        } else {
            button.setBackgroundResource(R.drawable.indicator_inactive)
            button.isEnabled = true
        }
    }

    fun requestBluetoothEnable() {
        showEnableBluetoothDialog(this)
    }

    fun requestLocationEnable() {
        showLocationDialog(this)
    }

    /**
     * Starts one IO loop that every 5 seconds on terminals, or 30 seconds elsewhere, resends
     * queued Skud results, then Telegram results, while a network is present and no resend is
     * running.
     */
    private fun startResendLoop() {
        var autoSkudCond = sharedPreferences.getBoolean("auto_skud_resend", false)
        var autoTelegramCond = sharedPreferences.getBoolean("auto_telegram_resend", false)

        // Both switches off clears the guard, and a running loop stops after its current wait.
        if (!autoSkudCond && !autoTelegramCond) {
            resendEnabled = false
        } else {
            if (!resendEnabled) {
                resendEnabled = true
                ioScope.launch {
                    while (resendEnabled) {
                        val skudResultsJson = JSONArray(
                            getSharedPreferences("skud_results", MODE_PRIVATE).getString("results", "[]")
                        )
                        val telegramResultJson = JSONArray(
                            getSharedPreferences("telegram_results", MODE_PRIVATE).getString("results", "[]")
                        )
                        autoSkudCond = sharedPreferences.getBoolean("auto_skud_resend", false)
                        autoTelegramCond = sharedPreferences.getBoolean("auto_telegram_resend", false)
                        // Skud goes first when its switch is on and its queue has items; the
                        // Telegram queue, read in the same round, is sent from the callback after
                        // the Skud run ends.
                        if (autoSkudCond && skudResultsJson.length() > 0) {
                            Log.i("DDD1", "Entered to resend Skud")
                            if (!resendInProgress && NetworkUtils.getLocalIp() != null) {
                                Log.i("DDD1", "Starting resend")
                                setResendInProgress(true)
                                resendSkudResults(
                                    skudResultsJson,
                                    onResendEnded = {
                                        if (autoTelegramCond && telegramResultJson.length() > 0) {
                                            setResendInProgress(true)
                                            resendTelegramResults(telegramResultJson)
                                        }
                                    }
                                )
                            }
                        } else if (autoTelegramCond) {
                            Log.i("DDD1", "Entered to resend Telegram")
                            if (telegramResultJson.length() > 0 && !resendInProgress && NetworkUtils.getLocalIp() != null) {
                                Log.i("DDD1", "Starting resend")
                                setResendInProgress(true)
                                resendTelegramResults(telegramResultJson)
                            }
                        } else if (!autoSkudCond) {
                            // Reached only when the Telegram switch is off and Skud is either off
                            // or empty; with Skud also off the loop ends here, while an empty Skud
                            // queue keeps it polling.
                            resendEnabled = false
                            break
                        }
                        // The switches and queues are read again after each wait.
                        delay(if (SplashActivity.isTerminalMode) 5000L else 30000L)
                    }
                }
            }
        }
    }

    /**
     * Sends queued Telegram results as media groups, removing each one sent and saving the
     * shortened queue after every item; itemsPositions limits the run to some items.
     */
    fun resendTelegramResults(
        resultsJsonArray: JSONArray,
        itemsPositions: List<Int> = emptyList(),
        onResendEnded: (JSONArray) -> Unit = JsonArrayNoopLambda
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val editor =
                    getSharedPreferences("telegram_results", MODE_PRIVATE).edit()
                // Positions are sorted so the shift below stays correct; with no positions every
                // item is sent in order.
                val indexes =
                    if (itemsPositions.isNotEmpty()) itemsPositions.sorted()
                    else (0 until resultsJsonArray.length()).toList()

                // Sent items are removed from the array, so later positions move down by the number already removed
                var shift = 0
                indexes.forEachIndexed { i, position ->
                    val actualIndex = position - shift
                    if (actualIndex < resultsJsonArray.length() && actualIndex >= 0) {
                        runOnUiThread {
                            setTelegramProgress(i, indexes)
                        }
                        val result =
                            resultsJsonArray.getJSONObject(actualIndex)

                        // Each queued item carries its own url, caption, chat_id and a list of
                        // Base64 photos.
                        val url = result.getString("url")
                        val caption = result.getString("caption")
                        val chatId = result.getString("chat_id")
                        val photos = result.getJSONArray("photos").let { array ->
                            (0 until array.length()).map {
                                Base64.decode(array.getString(it), Base64.DEFAULT)
                            }
                        }

                        val mediaJson = JSONArray()

                        val files =
                            photos.mapIndexed { index, photoBytes ->

                                val photoObj = JSONObject()

                                photoObj.put(
                                    "type",
                                    "photo"
                                )

                                photoObj.put(
                                    "media",
                                    "attach://photo$index"
                                )

                                if (index == 0) {
                                    photoObj.put(
                                        "caption",
                                        caption
                                    )

                                    photoObj.put(
                                        "parse_mode",
                                        "Markdown"
                                    )
                                }

                                mediaJson.put(photoObj)

                                FileLike(
                                    "photo$index",
                                    "photo$index.jpg",
                                    photoBytes
                                )
                            }

                        val body =
                            mapOf(
                                "chat_id" to chatId,
                                "media" to mediaJson.toString()
                            )

                        val response =
                            khttp.post(
                                url,
                                data = body,
                                timeout = 30.0,
                                files = files
                            )

                        // A 200 or a 500 removes the item and saves the queue; e.g. positions [1,
                        // 3] in five items send item 1, then item 3 at index 2.
                        if (response.statusCode == 200 || response.statusCode == 500) {
                            resultsJsonArray.remove(actualIndex)
                            editor.putString(
                                "results",
                                resultsJsonArray.toString()
                            ).apply()
                            shift++
                        }

                        // Any status other than 200 ends the run, so a 500 item is dropped and the
                        // remaining items stay queued; the progress text and onResendEnded are
                        // skipped.
                        if (response.statusCode == 200) {
                            Log.e("DDD1","Sended")
                        } else {
                            Log.e("DDD1","Failure")
                            setResendInProgress(false)
                            return@launch
                        }
                    }
                }

                runOnUiThread {
                    hideTelegramProgress()
                }
                snackBarManager.show(
                    getString(R.string.resend_complete),
                    R.drawable.ic_resend,
                    true
                )
                setResendInProgress(false)
                onResendEnded(resultsJsonArray)
            } catch (e: Exception) {
                Log.d("DDD1", "resendTelegramResults: ", e)
                runOnUiThread {
                    hideTelegramProgress()
                }
                setResendInProgress(false)
                onResendEnded(resultsJsonArray)
            }
        }
    }

    /**
     * Posts each queued Skud event array to the Skud server, removing and saving after each item
     * answered with 200 or 500.
     */
    fun resendSkudResults(
        resultsJsonArray: JSONArray,
        itemsPositions: List<Int> = emptyList(),
        onResendEnded: (JSONArray) -> Unit = JsonArrayIgnoreLambda
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val skudUri = sharedPreferences.getString("skud_uri", "").toString()
                // Without a Skud address only the in-progress mark is cleared; onResendEnded is
                // not called.
                if (skudUri.isEmpty()) {
                    setResendInProgress(false)
                    return@launch
                }
                val editor =
                    getSharedPreferences("skud_results", MODE_PRIVATE).edit()
                val indexes =
                    if (itemsPositions.isNotEmpty()) itemsPositions.sorted()
                    else (0 until resultsJsonArray.length()).toList()

                // Sent items are removed from the array, so later positions move down by the number already removed
                var shift = 0
                indexes.forEachIndexed { i, position ->
                    val actualIndex = position - shift
                    if (actualIndex < resultsJsonArray.length() && actualIndex >= 0) {
                        runOnUiThread {
                            setResendProgress(i, indexes)
                        }
                        val result =
                            resultsJsonArray.getJSONArray(actualIndex)
                        // The stored item is itself a JSON array and is posted as the body of
                        // addevents.
                        val response =
                            khttp.post(
                                "https://$skudUri/addevents",
                                json = result,
                                timeout = 30.0,
                                sslContext = createSslContextAlt()
                            )
                        Log.e("DDD1", response.statusCode.toString())
                        Log.e("DDD1", response.toString())
                        Log.e("DDD1", response.text)
                        // Same removal and shift rule as the Telegram resend; other statuses keep
                        // the item queued.
                        if (response.statusCode == 200 || response.statusCode == 500) {
                            resultsJsonArray.remove(actualIndex)
                            editor.putString(
                                "results",
                                resultsJsonArray.toString()
                            ).apply()
                            shift++
                        }
                        // A 500 shows a server error notice but the run goes on with the next
                        // item.
                        if (response.statusCode == 200) {
                            Log.e("DevTag","Sended")
                        } else if (response.statusCode == 500) {
                            Log.e("DevTag","Failure")
                            snackBarManager.show(
                                getString(R.string.skud_server_error),
                                android.R.drawable.ic_dialog_alert
                            )
                        }
                    }
                }
                runOnUiThread {
                    hideResendProgress()
                }
                // Show result
                snackBarManager.show(
                    getString(R.string.resend_complete),
                    R.drawable.ic_resend, true)
                setResendInProgress(false)
                onResendEnded(resultsJsonArray)
            } catch (e: Exception) {
                Log.e("DDD1", "Resend To Skud Error: ", e)
                runOnUiThread {
                    hideResendProgress()
                }
                setResendInProgress(false)
                onResendEnded(resultsJsonArray)
            }
        }
    }

    /**
     * i counts from 0, so the first item shows 0 of the total.
     */
    private fun setResendProgress(i: Int, indexes: List<Int>) {
        binding.resendText.visibility = View.VISIBLE
        binding.resendText.text = "Переотправка (С) $i/${indexes.size}"
    }

    private fun hideResendProgress() {
        binding.resendText.visibility = View.INVISIBLE
    }

    private fun setTelegramProgress(i: Int, indexes: List<Int>) {
        binding.resendText.text = "Переотправка (T) $i/${indexes.size}"
        binding.resendText.visibility = View.VISIBLE
    }

    private fun hideTelegramProgress() {
        binding.resendText.visibility = View.INVISIBLE
    }

    /**
     * Terminals only: writes the text to a file named by the current time in a folder for the
     * current day under Documents, creating the folder when needed.
     */
    private fun writeSyncLog(log: String) {
        if (SplashActivity.isTerminalMode) {
            // An unmounted storage is only logged; the write below is still tried.
            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                Log.e("DDD1", "Environment not permited")
            }
            val dateFormat = SimpleDateFormat(
                "dd-MM-yyyy",
                Locale.getDefault()
            )
            val path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS + "/AlcoPostCrashes/Server Debug/" + dateFormat.format(
                    Date()
                )
            )
            if (path == null || !path.exists()) {
                path?.mkdirs()
                Log.e("DDD1", "Folder created")
            }
            val timeFormat = SimpleDateFormat(
                "HH-mm-ss_dd-MM-yyyy",
                Locale.getDefault()
            )
            // A file per call, named with time and date, so one day's folder gathers all of that
            // day's sync errors.
            val file = File(path, "synchro_${timeFormat.format(Date())}.txt")
            file.writeText(log)
        }
    }
}
