/*
 * Sets up the med screens around one NavController and keeps device and network work running
 * beside them. onCreate wires the view models, navigation, card reader, tonometer and thermometer,
 * then connects the tester through connectDevice or, failing that, a BLE scan. bleViewModel.device
 * carries the chosen tester to onDeviceChanged, which routes its state to the status bar and to
 * navigation. Every navigation rereads the api and blocker switches and starts or stops the resend
 * and sync loops, which run on ioScope and end only when their flags are cleared. Both network
 * paths build a mutual TLS context from the raw certificates on each run.
 */
package talravel.by.alcoshow.medmodule.activities

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import app.bluetooth.AlcoTesterBleClient
import app.bluetooth.Device
import app.bluetooth.DingoDevice
import app.bluetooth.SerialTonometer
import app.bluetooth.UsbScaleReader
import app.core.CaptureState
import app.core.ConnectionState
import app.core.SnackbarHelper
import app.frame.FrameCallback
import app.frame.Session
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import app.res.DrawableIds
import app.ui.binding.DrawerMedBinding
import com.vdt.face_recognition.sdk.Context as FaceContext
import core.NetworkUtils
import khttp.structures.files.FileLike
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONArray
import org.json.JSONObject
import res.R
import talravel.by.alcoshow.activities.CrashRestartRoutine
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import viewmodels.BleViewModel
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The med flavour's host activity, started by SplashActivity: the drawer, the nav host with the med
 * graph, the devices of the check (alcotester, serial tonometer, USB thermometer, UART card reader)
 * and the resend and employee sync loops. It mirrors MainActivity, which is never created in this
 * flavour, so it also sets the MainActivity statics that the med screens read.
 */
class MedMainActivity : AppCompatActivity() {
    companion object {
        /**
         * Public and static, so code outside this activity can reach the drawer views; it is
         * reassigned on every onCreate.
         */
        lateinit var binding: DrawerMedBinding
    }

    val tag = "MedMainActivity"
    /**
     * mainScope is cancelled in onDestroy, which also stops the BLE scan and the tonometer polling
     * launched in it. ioScope is not cancelled here, so its loops end only through resendEnabled
     * and employerSyncRunning.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private lateinit var sharedPreferences: SharedPreferences
    lateinit var bleViewModel: BleViewModel
    lateinit var paidFunViewModel: PaidFunViewModel
    private lateinit var employerViewModel: EmployerViewModel
    private lateinit var medSettingsViewModel: SettingsViewModel
    private lateinit var navController: NavController
    /**
     * Opened on /dev/ttyS2 in onCreate and closed in onDestroy; its frames arrive through the
     * callback set there.
     */
    lateinit var uartNfcDevice: Session

    /** The alcotester (USB or BLE). */
    var deviceManager: Device? = null
    /**
     * The device whose LiveData is currently observed, together with the two observers added to
     * it. They are kept so the observers can be removed when bleViewModel reports a different
     * device.
     */
    private var observedDevice: Device? = null
    private var stateObserver: Observer<ConnectionState>? = null
    private var statusObserver: Observer<CaptureState>? = null
    /**
     * Stays null when the tonometer failed to open; cancelled in onDestroy.
     */
    private var tonometerPolling: Job? = null
    /**
     * Ids of the locally stored employees, refreshed by the employers observer. The sync compares
     * them with the server's ids to find which to delete.
     */
    private var employerIds: List<Long> = emptyList()

    private var autoStart = false
    private var changeMode = false
    private var recognition = false
    private var apiMode = false
    private var blocker = false
    /**
     * While true, the resend loop does not start a second resend. It is set before each resend and
     * cleared when that resend ends.
     */
    private var resendInProgress = false
    /**
     * resendEnabled and employerSyncRunning each keep a loop alive and stop a second copy from
     * starting. Setting one to false stops its loop at the next check, after the current delay.
     */
    private var resendEnabled = false
    private var employerSyncRunning = false

    /**
     * Read-only views of the flags for other classes to query.
     */
    val isAutoStartEnabled get() = autoStart
    val isChangeModeEnabled get() = changeMode
    val isRecognitionEnabled get() = recognition
    val isBlockerEnabled get() = blocker
    val isResendInProgress get() = resendInProgress

    fun setAutoStartEnabled(enabled: Boolean) { autoStart = enabled }
    fun setChangeModeEnabled(enabled: Boolean) { changeMode = enabled }
    fun setRecognitionEnabled(enabled: Boolean) { recognition = enabled }
    /**
     * The value set here lasts only until the next navigation, which reloads apiMode from
     * api_switch.
     */
    fun setApiEnabled(enabled: Boolean) { apiMode = enabled }
    fun setResendInProgress(inProgress: Boolean) { resendInProgress = inProgress }

    /** A USB device attached or detached restarts the app, as in MainActivity, so that the start finds it. */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both attach and detach lead here, whichever device changed.
            mainScope.launch { CrashRestartRoutine(this@MedMainActivity)() }
        }
    }

    /**
     * From Android 12 (API 31), Bluetooth scanning and connecting need their own runtime
     * permissions; older versions request only location, camera and microphone.
     */
    private val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        val configuration = resources.configuration
        // The stored language is applied to the resources before any view is inflated, so the
        // layouts below use it.
        configuration.setLocale(Locale(sharedPreferences.getString("language", "").toString()))
        resources.updateConfiguration(configuration, resources.displayMetrics)
        PaidFunViewModel.checkLicense(this)

        binding = DrawerMedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MainActivity.sharedPreferences = sharedPreferences
        // The snackbar helper needs the coordinator layout, so it is created only after
        // setContentView.
        MainActivity.snackBarManager = SnackbarHelper(this, binding.coordinatorLayout)

        employerViewModel = ViewModelProvider(this)[EmployerViewModel::class.java]
        bleViewModel = ViewModelProvider(this)[BleViewModel::class.java]
        paidFunViewModel = ViewModelProvider(this)[PaidFunViewModel::class.java]
        paidFunViewModel.attach(this)
        medSettingsViewModel =
            ViewModelProvider(this, SettingsViewModelFactory(sharedPreferences))[SettingsViewModel::class.java]
        employerViewModel.employers.observe(this) { employerIds = it.map { e -> e.id } }

        // The nav host is found by id after setContentView has inflated it.
        navController = (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).navController
        // Runs on every destination change, including the current one when the listener is added.
        // It reloads api_switch and blocker_sw, then starts or stops both loops, whose flags keep
        // them from starting twice.
        navController.addOnDestinationChangedListener { _, _, _ ->
            apiMode = sharedPreferences.getBoolean("api_switch", false)
            blocker = sharedPreferences.getBoolean("blocker_sw", false)
            startResendLoop()
            startAutoSync()
        }
        NavigationUI.setupWithNavController(binding.navigationView, navController)
        binding.navigationView.setNavigationItemSelectedListener { item ->
            binding.innerDrawer.closeDrawers()
            // The alcotester item does not navigate: it runs the time sync and returns false, so
            // the item is not shown as selected. Other items go through NavigationUI.
            if (item.itemId == DrawableIds.alcoTesterMenuItem) {
                mainScope.launch { syncTimeCoroutine(this@MedMainActivity) }
                false
            } else {
                NavigationUI.onNavDestinationSelected(item, navController)
            }
        }
        binding.menuButton.setOnClickListener {
            if (binding.innerDrawer.isDrawerOpen(GravityCompat.START)) {
                binding.innerDrawer.closeDrawer(GravityCompat.START)
            } else {
                binding.innerDrawer.openDrawer(GravityCompat.START)
            }
        }

        // Every device published to bleViewModel, whether from connectDevice or from the BLE scan,
        // passes through onDeviceChanged.
        bleViewModel.device.observe(this) { onDeviceChanged(it) }

        // UART card reader
        uartNfcDevice = Session()
        uartNfcDevice.setCallback(object : FrameCallback() {
            override fun onFrame(isFin: Boolean, cardType: Int, data: ByteArray, frame: ByteArray) {
                super.onFrame(isFin, cardType, data, frame)
                // Each frame's payload and card type go to cardReadCoroutine on the main thread.
                mainScope.launch { cardReadCoroutine(this@MedMainActivity, data, cardType) }
            }
        })
        mainScope.launch {
            // runCatching keeps a failure to open the port from stopping startup; the failure is
            // only logged.
            runCatching { uartNfcDevice.serialPort.open("/dev/ttyS2", "115200") }
                .onFailure { Log.e(tag, "Card reader: ${it.message}") }
        }

        // Serial tonometer, polled every 3 s
        val tonometer = SerialTonometer(this)
        try {
            // If open throws, polling never starts, but the tonometer is still published to
            // tonometerLive below.
            tonometer.open()
            // Launched in mainScope but on the IO dispatcher, so mainScope.cancel() in onDestroy
            // ends it too.
            tonometerPolling = mainScope.launch(Dispatchers.IO) { PollingCoroutine(tonometer).invokeOn() }
        } catch (e: Exception) {
            Log.e(tag, "Tonometer: ${e.message}")
        }
        bleViewModel.tonometerLive.value = tonometer

        // USB thermometer
        UsbScaleReader(this).connect()

        // The tester: USB first, then BLE
        if (sharedPreferences.getBoolean("first_start", true)) {
            // registerForActivityResult is called in onCreate, before the activity starts, as the
            // API requires. connectTester runs when the dialog returns, whether or not the
            // permissions were granted.
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { connectTester() }
                .launch(requiredPermissions)
            // The flag is cleared at once, so the permission request is made only on the very
            // first start.
            sharedPreferences.edit().putBoolean("first_start", false).apply()
        } else {
            connectTester()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so attach and detach are handled only while
        // the activity is visible.
        registerReceiver(usbReceiver, IntentFilter().apply {
            addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
            addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        })
    }

    override fun onResume() {
        super.onResume()
        // The licence is checked again on each return to the foreground, and MainActivity's
        // settings request flag is reset.
        PaidFunViewModel.checkLicense(this)
        MainActivity.settingsRequested = false
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(usbReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects the tester, stops polling and closes the card reader. Clearing the two flags
        // ends the ioScope loops at their next pass.
        deviceManager?.disconnect()
        tonometerPolling?.cancel()
        uartNfcDevice.close()
        resendEnabled = false
        employerSyncRunning = false
        mainScope.cancel()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A touch outside the focused EditText hides the keyboard; the touch still reaches its target.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused is EditText) {
                val rect = Rect()
                focused.getGlobalVisibleRect(rect)
                // Raw coordinates are screen coordinates, the same space as getGlobalVisibleRect.
                // A tap inside the field keeps the keyboard open.
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    mainScope.launch { hideKeyboardCoroutine(focused, this@MedMainActivity) }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun connectTester() {
        connectDevice(this)
        // connectDevice sets deviceManager only when a USB or controller tester is attached;
        // otherwise the BLE scan looks for one.
        if (deviceManager == null) startBleScanDefault()
    }

    /** The previous tester's observers go before the new one's attach. */
    private fun onDeviceChanged(device: Device?) {
        // A different device, or none, detaches the old observers first, so the old tester stops
        // updating the screens.
        if (observedDevice != null && observedDevice != device) {
            stateObserver?.let { observedDevice?.state?.removeObserver(it) }
            statusObserver?.let { observedDevice?.testState?.removeObserver(it) }
            observedDevice = null
        }
        if (device == null) {
            updateConnection(ConnectionState.Disconnected)
            return
        }
        // The same device again is left as it is, so its observers are never added twice.
        if (observedDevice == device) return
        // Both observers are tied to this activity's lifecycle and are stored so the next change
        // can remove them.
        val connection = ConnectionStateObserver(this, device, navController)
        val onState = Observer<ConnectionState> { connection.onConnectionStateChanged(it) }
        val onStatus = Observer<CaptureState> { StateChangeHandler(navController)(it) }
        device.state.observe(this, onState)
        device.testState.observe(this, onStatus)
        observedDevice = device
        stateObserver = onState
        statusObserver = onStatus
    }

    fun updateConnection(state: ConnectionState) {
        // In api mode the status bar always shows the fixed api-mode label with the active
        // indicator, whatever the tester's state; the indicator's visibility is not touched on
        // this path.
        if (apiMode) {
            binding.statusText.text = "Режим идентификации"
            binding.connectingIndicator.setImageResource(R.drawable.indicator_active)
            return
        }
        binding.connectingIndicator.visibility = View.VISIBLE
        // States other than these three leave the text and the image unchanged.
        when (state) {
            ConnectionState.Connecting -> {
                binding.statusText.setText(R.string.connecting)
                binding.connectingIndicator.setImageResource(R.drawable.indicator_inactive)
            }
            ConnectionState.Connected -> {
                binding.statusText.setText(R.string.connected)
                binding.connectingIndicator.setImageResource(R.drawable.indicator_active)
            }
            ConnectionState.Disconnected -> {
                binding.statusText.setText(R.string.disconnected)
                binding.connectingIndicator.setImageResource(R.drawable.indicator_disconnected)
            }
            else -> Unit
        }
    }

    /** Searches 15 s for a BLE alcotester (the tester_mac setting, if set, picks one) and connects it. */
    fun startBleScanDefault() {
        mainScope.launch {
            val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // Without an adapter, the connect permission or Bluetooth switched on, the scan is
            // skipped silently and the status is not changed.
            if (adapter == null || !hasBluetoothConnectPermission() || !adapter.isEnabled) return@launch
            val scanner = adapter.bluetoothLeScanner ?: return@launch
            // An empty tester_mac accepts any supported tester; otherwise only that exact address
            // is accepted.
            val testerMac = sharedPreferences.getString("tester_mac", "") ?: ""
            // Completed by the first matching scan result; later results are ignored once it is
            // complete.
            val found = CompletableDeferred<Pair<Device, BluetoothDevice>>()
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    if (found.isCompleted) return
                    findTester(result.device, testerMac)?.let { found.complete(it to result.device) }
                }
            }
            updateConnection(ConnectionState.Connecting)
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // An empty filter matches every advertiser, and findTester does the selection.
            scanner.startScan(listOf(ScanFilter.Builder().build()), settings, callback)
            // Waits up to 15000 ms for a match; null means none was found in time.
            val result = withTimeoutOrNull(15000L) { found.await() }
            // stopScan is wrapped so that a failure there does not skip the connect or the
            // disconnected status below.
            runCatching { scanner.stopScan(callback) }
            if (result != null) {
                deviceManager = result.first
                // Set directly rather than posted, since this coroutine runs on the main thread.
                // While the activity is started, onDeviceChanged runs before connect begins.
                bleViewModel.device.value = result.first
                result.first.connect(result.second)
            } else {
                updateConnection(ConnectionState.Disconnected)
            }
        }
    }

    private fun findTester(device: BluetoothDevice, testerMac: String): Device? {
        // From API 31 the device name cannot be read without the connect permission, so no result
        // matches without it.
        if (!hasBluetoothConnectPermission()) return null
        // The address comparison is exact and case-sensitive.
        if (testerMac.isNotEmpty() && testerMac != device.address) return null
        val name = device.name ?: return null
        // A fresh client of each kind is made for every named result; only the matching one is
        // returned and later connected.
        val testerClient = AlcoTesterBleClient(this, MainActivity.snackBarManager)
        val dingoDevice = DingoDevice(this)
        return when {
            // An exact name picks the alcotester client and is checked first; a name prefix picks
            // the DingoDevice. So a name equal to one of supportedNames never reaches the prefix
            // check.
            testerClient.supportedNames.any { name == it } -> testerClient
            dingoDevice.namePrefixes.any { name.startsWith(it) } -> dingoDevice
            else -> null
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    //region Resend
    /** While auto_skud_resend or auto_telegram_resend is on, resends the stored results every 5 s (30 s off a terminal). */
    private fun startResendLoop() {
        // With both resend switches off, the loop flag is cleared and nothing starts; a running
        // loop then stops at its next pass.
        if (!sharedPreferences.getBoolean("auto_skud_resend", false) &&
            !sharedPreferences.getBoolean("auto_telegram_resend", false)
        ) {
            resendEnabled = false
            return
        }
        // A loop that is already running is not started twice.
        if (resendEnabled) return
        resendEnabled = true
        ioScope.launch {
            while (resendEnabled) {
                // Both stores are read again on each pass, so results added since the last pass
                // are picked up; "[]" is used when nothing is stored.
                val skudResults = JSONArray(getSharedPreferences("skud_results", MODE_PRIVATE).getString("results", "[]"))
                val telegramResults = JSONArray(getSharedPreferences("telegram_results", MODE_PRIVATE).getString("results", "[]"))
                val autoSkud = sharedPreferences.getBoolean("auto_skud_resend", false)
                // Passed to ArrayResultHandler as a reference cell rather than as a plain value.
                val autoTelegram = Ref.BooleanRef()
                autoTelegram.element = sharedPreferences.getBoolean("auto_telegram_resend", false)
                // SKUD results come first; Telegram is tried directly only when SKUD resend is off
                // or its store is empty. For example, auto_skud on with an empty store and
                // auto_telegram on takes the Telegram branch. Both switches off ends the loop.
                // auto_skud on with an empty store and auto_telegram off only waits.
                if (autoSkud && skudResults.length() > 0) {
                    // Nothing is sent while another resend runs or there is no local IP; the pass
                    // just waits for the next round.
                    if (!resendInProgress && NetworkUtils.getLocalIp() != null) {
                        setResendInProgress(true)
                        // Telegram follows once the SKUD resend has ended.
                        resendSkudResults(skudResults, ArrayResultHandler(autoTelegram, telegramResults, this@MedMainActivity))
                    }
                } else if (autoTelegram.element) {
                    if (telegramResults.length() > 0 && !resendInProgress && NetworkUtils.getLocalIp() != null) {
                        setResendInProgress(true)
                        resendTelegramResults(telegramResults, SilentJsonCallback::accept)
                    }
                } else if (!autoSkud) {
                    resendEnabled = false
                    break
                }
                // A resend runs in its own coroutine, so this pass does not wait for it. Later
                // passes see resendInProgress until the resend ends.
                delay(if (SplashActivity.isTerminalMode) 5000L else 30000L)
            }
        }
    }

    fun resendTelegramResultsWithDefaults(results: JSONArray) {
        // For callers outside the loop: marks a resend as in progress and ends with
        // SilentJsonCallback.
        setResendInProgress(true)
        resendTelegramResults(results, SilentJsonCallback::accept)
    }

    /**
     * Each stored result ({url, caption, chat_id, photos: base64 JPEGs}) goes to its bot url as a
     * media group; a sent one (or one the server failed on) leaves the store. A status other than
     * 200 ends the run and keeps the rest.
     */
    private fun resendTelegramResults(results: JSONArray, onResendEnded: (JSONArray) -> Unit) {
        ioScope.launch {
            try {
                val editor = getSharedPreferences("telegram_results", MODE_PRIVATE).edit()
                while (results.length() > 0) {
                    // Always takes the first result, so the array shrinks as results are sent.
                    val result = results.getJSONObject(0)
                    val media = JSONArray()
                    val photos = result.getJSONArray("photos")
                    val files = (0 until photos.length()).map { index ->
                        val item = JSONObject().put("type", "photo").put("media", "attach://photo$index")
                        if (index == 0) item.put("caption", result.getString("caption")).put("parse_mode", "Markdown")
                        media.put(item)
                        FileLike("photo$index", "photo$index.jpg", Base64.decode(photos.getString(index), Base64.DEFAULT))
                    }
                    val response = khttp.post(
                        result.getString("url"),
                        data = mapOf("chat_id" to result.getString("chat_id"), "media" to media.toString()),
                        timeout = 30.0,
                        files = files
                    )
                    // Both 200 and 500 drop the result and store the shorter array at once, so a
                    // crash midway loses no progress. For example, a 500 on the second of three
                    // results removes the first two and ends the run, keeping the third. A 429
                    // removes nothing.
                    if (response.statusCode == 200 || response.statusCode == 500) {
                        results.remove(0)
                        editor.putString("results", results.toString()).apply()
                    }
                    if (response.statusCode != 200) {
                        setResendInProgress(false)
                        // On this early end, onResendEnded is not called.
                        return@launch
                    }
                }
                // Reached only when every result was sent.
                MainActivity.snackBarManager.show(getString(R.string.resend_complete), R.drawable.ic_resend, true)
            } catch (e: Exception) {
                // On an exception the result being sent stays in the store, while the flag is
                // still cleared and onResendEnded still runs.
                Log.d(tag, "resendTelegramResults: ", e)
            }
            setResendInProgress(false)
            onResendEnded(results)
        }
    }

    /** Each stored SKUD result (a JSON array of events) is posted to https://<skud_uri>/addevents. */
    private fun resendSkudResults(results: JSONArray, onResendEnded: (JSONArray) -> Unit) {
        ioScope.launch {
            try {
                val skudUri = sharedPreferences.getString("skud_uri", "").toString()
                if (skudUri.isEmpty()) return@launch
                val editor = getSharedPreferences("skud_results", MODE_PRIVATE).edit()
                // A new TLS context is built from the raw certificates for each run.
                val sslContext = createSslContext()
                var index = 0
                // index moves only past results that failed, so after a removal it already points
                // at the next result. For example, with [a, b, c] where b gets a 404: a is removed
                // (index stays 0), b is kept (index becomes 1), c is removed, and [b] remains.
                while (index < results.length()) {
                    val response = khttp.post(
                        "https://$skudUri/addevents",
                        json = results.getJSONArray(index),
                        timeout = 30.0,
                        sslContext = sslContext
                    )
                    if (response.statusCode == 200 || response.statusCode == 500) {
                        results.remove(index)
                        editor.putString("results", results.toString()).apply()
                    } else {
                        index++
                    }
                }
                // Shown after every pass, even when some results stayed in the store.
                MainActivity.snackBarManager.show(getString(R.string.resend_complete), R.drawable.ic_resend, true)
            } catch (e: Exception) {
                Log.e(tag, "Resend To Skud Error: ", e)
            }
            setResendInProgress(false)
            onResendEnded(results)
        }
    }
    //endregion

    //region Employee sync
    /** Every 10 s while auto_sync is on and an authorisation mode is chosen: the employee sync. */
    fun startAutoSync() {
        // For example, auto_sync on with api off and none of the card, recognition or no-auth
        // modes stops the loop; turning api on lets it run.
        val authMode = medSettingsViewModel.isCardAuth || medSettingsViewModel.isRecognition || medSettingsViewModel.isNoAuth
        if ((!apiMode && !authMode) || !medSettingsViewModel.isAutoSync) {
            // Clearing the flag ends a running loop after its current 10 s wait.
            employerSyncRunning = false
        } else if (!employerSyncRunning) {
            employerSyncRunning = true
            ioScope.launch {
                while (employerSyncRunning) {
                    // Each pass runs the whole sync on the IO thread; passes without a network
                    // only show a notice.
                    if (NetworkUtils.getLocalIp() != null) {
                        startEmployerSync()
                    } else {
                        MainActivity.snackBarManager.showResource(R.string.no_network, R.drawable.ic_sync)
                    }
                    delay(10000)
                }
            }
        }
    }

    private fun startEmployerSync() {
        try {
            // api mode syncs from api_uri, otherwise from skud_uri.
            val uri = sharedPreferences.getString(if (apiMode) "api_uri" else "skud_uri", null) ?: ""
            // The default mark for a first sync: the local time three hours ago, counted as UTC
            // epoch seconds.
            val startTime = LocalDateTime.now().minusHours(3).toEpochSecond(ZoneOffset.UTC)
            var mark = sharedPreferences.getLong("sync_time", startTime)
            if (uri.isEmpty()) {
                MainActivity.snackBarManager.show(getString(R.string.server_not_set), android.R.drawable.ic_dialog_alert)
                return
            }
            val sslContext = createSslContext()
            val latest = khttp.get("https://$uri/getemployeesmt", timeout = 30.0, sslContext = sslContext)
            // Nothing is done when the stored mark is newer than the number returned by
            // getemployeesmt, or when another sync holds MainActivity.syncRunning. A non-numeric
            // reply throws and ends in the error notice.
            if (mark > latest.text.trim().toLong() || MainActivity.syncRunning) return
            // The root reply decides the protocol: without an "api" key the ids are fetched whole
            // and then in batches; with it, both are paged.
            val root = khttp.get("https://$uri/", timeout = 5.0, sslContext = sslContext)
            // From here on every path, including exceptions, reaches the reset at the end of the
            // method.
            MainActivity.syncRunning = true
            runOnUiThread { showSyncText("Синхронизация...") }
            val serverIds = ArrayList<Long>()
            if (!root.jsonObject.has("api")) {
                val ids = khttp.get("https://$uri/getemployees?flds=i&wn=$mark", timeout = 30.0, sslContext = sslContext).jsonArray
                serverIds.addAll((0 until ids.length()).map { ids.getJSONObject(it).getLong("i") })
                // For example, 65 ids give the batches [0,30), [30,60) and [60,65). An empty reply
                // ends the batches early.
                for (from in serverIds.indices step 30) {
                    val batch = serverIds.subList(from, minOf(from + 30, serverIds.size))
                    val employees = khttp.get(
                        "https://$uri/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&wn=$mark",
                        json = JSONArray(batch), timeout = 30.0, sslContext = sslContext
                    ).jsonArray
                    if (employees.length() == 0) break
                    for (i in 0 until employees.length()) {
                        storeEmployee(employees.getJSONObject(i))
                        // Progress counts from the start of the batch, so the third employee of
                        // the second batch shows 33/65.
                        runOnUiThread { showSyncText("Синхронизация ${from + i + 1}/${serverIds.size}") }
                    }
                }
            } else {
                var page = 1
                // Id pages of 300 are fetched until a page comes back shorter. For example, 650
                // ids come as pages of 300, 300 and 50.
                do {
                    val ids = khttp.get(
                        "https://$uri/getemployees?flds=i&ord=mt:a&wn=$mark&pg=$page:300",
                        timeout = 5.0, sslContext = sslContext
                    ).jsonArray
                    serverIds.addAll((0 until ids.length()).map { ids.getJSONObject(it).getLong("i") })
                    page++
                } while (ids.length() == 300)
                // The employee page size comes from page_count, and is 30 when unset.
                val pageSize = sharedPreferences.getLong("page_count", 30L).toInt()
                var done = 0
                // Every request asks for page 1 with the mark as it stands now, so advancing the
                // mark is what moves through the list. A page shorter than pageSize ends the loop.
                do {
                    val employees = khttp.get(
                        "https://$uri/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&ord=mt:a&wn=$mark&pg=1:$pageSize",
                        timeout = 30.0, sslContext = sslContext
                    ).jsonArray
                    for (i in 0 until employees.length()) {
                        storeEmployee(employees.getJSONObject(i))
                        // The mark moves on with each stored employee, so a broken sync resumes after it.
                        mark = employees.getJSONObject(i).getLong("mt")
                        sharedPreferences.edit().putLong("sync_time", mark).apply()
                        done++
                        runOnUiThread { showSyncText("Синхронизация $done/${serverIds.size}") }
                    }
                } while (employees.length() == pageSize)
            }
            // Employees no longer on the server are removed with their face files.
            runOnUiThread { showSyncText("Проверка синхронизации") }
            // The server's full id list, without the mark, is paged the same way to find local
            // employees the server no longer has.
            serverIds.clear()
            var page = 1
            do {
                val ids = khttp.get("https://$uri/getemployees?flds=i&pg=$page:300", timeout = 5.0, sslContext = sslContext).jsonArray
                serverIds.addAll((0 until ids.length()).map { ids.getJSONObject(it).getLong("i") })
                page++
            } while (ids.length() == 300)
            // For example, local [1, 2, 3] against server [1, 3] cleans up 2 together with its
            // files under fsdk/faces.
            val missing = employerIds.filter { it !in serverIds }
            if (missing.isNotEmpty()) employerViewModel.cleanUp(missing, File(applicationInfo.dataDir + "/fsdk/faces"))
            MainActivity.snackBarManager.show(getString(R.string.sync_complete), R.drawable.ic_sync, true)
            sharedPreferences.edit().putLong("sync_time", 1000000000 * startTime).apply()
        } catch (e: Exception) {
            Log.e(tag, "Sync (Med Main Activity): ", e)
            MainActivity.snackBarManager.show(getString(R.string.sync_error), android.R.drawable.ic_dialog_alert)
        }
        // The sync text is hidden and the running flag released after success or failure.
        runOnUiThread { binding.syncText.visibility = View.GONE }
        MainActivity.syncRunning = false
    }

    private fun storeEmployee(json: JSONObject) {
        // The "l" field holds the base64 photo. An image that cannot be decoded gives a null
        // bitmap and so a null photo, while the employee is still stored.
        val image = Base64.decode(json.get("l").toString(), Base64.DEFAULT)
        // The face is enrolled with the "tn" value as its file name.
        val photo = enrollFace(BitmapFactory.decodeStream(ByteArrayInputStream(image)), json.get("tn").toString())
        // "ta" and "tt" become true only when they are exactly 1.
        employerViewModel.insert(
            Employer(
                json.getString("f"), json.getString("tn"), json.getString("c"), photo,
                json.getInt("ta") == 1, json.getInt("tt") == 1, json.getLong("i")
            )
        )
    }

    private fun showSyncText(text: String) {
        binding.syncText.visibility = View.VISIBLE
        binding.syncText.text = text
    }

    /** The face template uuid of the employee's photo, or null without a photo or a single face. */
    private fun enrollFace(bitmap: Bitmap?, fileName: String): String? {
        bitmap ?: return null
        // Packed ARGB ints, one per pixel, are copied into 3 bytes per pixel in R, G, B order, and
        // alpha is dropped. For example, 0xFF112233 becomes 0x11, 0x22, 0x33.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgb = ByteArray(pixels.size * 3)
        for (i in pixels.indices) {
            rgb[i * 3] = (pixels[i] shr 16).toByte()
            rgb[i * 3 + 1] = (pixels[i] shr 8).toByte()
            rgb[i * 3 + 2] = pixels[i].toByte()
        }
        // Without a context from the face SDK there is no template.
        val context = SplashActivity.service.createContextFromFrame(rgb, bitmap.width, bitmap.height, FaceContext.Format.FORMAT_RGB, 0)
            ?: return null
        // The enrolment job gets the frame context, this activity, the file name and the bitmap,
        // and runs through SplashActivity.runSynchronized.
        return SplashActivity.runSynchronized(FaceEnrollJob(context, this, fileName, bitmap))
    }

    /** Client certificate and key from res/raw, and the CA that signed the server. */
    private fun createSslContext(): SSLContext {
        val factory = CertificateFactory.getInstance("X.509")
        // The certificates are parsed from the raw resources on every call.
        val clientCert = factory.generateCertificate(ByteArrayInputStream(resources.openRawResource(R.raw.client_cert).readBytes())) as X509Certificate
        val caCert = factory.generateCertificate(ByteArrayInputStream(resources.openRawResource(R.raw.ca_cert).readBytes())) as X509Certificate
        val keyPem = resources.openRawResource(R.raw.client_key).bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The content of the PEM block is read as a PKCS#8 RSA key.
        val privateKey = PemReader(StringReader(keyPem)).use { reader ->
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(reader.readPemObject().content))
        }
        val password = "KEYSTORE_PASSWORD".toCharArray()
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) creates an empty store in memory.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("client_cert", clientCert)
        // Both certificates become trusted entries, so the trust manager accepts servers that
        // chain to either one.
        keyStore.setCertificateEntry("server_cert", caCert)
        // The key entry pairs the private key with the client certificate; the same password
        // unlocks it again in the key manager factory.
        keyStore.setKeyEntry("client_key", privateKey, password, arrayOf(clientCert))
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        val sslContext = SSLContext.getInstance("TLS")
        // The client key and the trusted certificates all come from the one keystore built above.
        sslContext.init(kmf.keyManagers, tmf.trustManagers, SecureRandom())
        return sslContext
    }
    //endregion
}
