/*
 * Shared harness for the flow tests, with static state that persists across the tests of one JVM.
 * newProcess clears what a previous test left behind, settings writes the "settings" preferences,
 * and start brings up a refusing licence server and launches MainActivity through MainScreen.
 * Tests then drive the app through fragment, nav and destination, and feed radios and BLE scans
 * through radiosOn and advertise. Paid functions ride on licence answers: paidAfterEachAnswer
 * turns the named flags back on after every answer, and testerCheckAnswered waits for that. stop
 * must run after each test, because it finishes the app, stops the server and undoes the flags.
 */
package talravel.by.alcoshow.fragments

import android.animation.ValueAnimator
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import app.bluetooth.DeviceRig
import app.bluetooth.UsbScaleReader
import device.DeviceManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import res.R
import standin.server.LicenceServer
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.MainScreen
import talravel.by.alcoshow.data.EmployersDatabase
import viewmodels.PaidFunViewModel

/**
 * The app on a phone or tablet (the mobile flavour, which has no activation check) as it finds it:
 * permissions granted, the settings the test gives; CameraX never opens a camera in the JVM.
 * SplashActivity starts, and MainActivity as SplashActivity hands over to it.
 */
object FlowRig {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by start; reading it before start throws, because it is lateinit.
     */
    lateinit var activity: MainActivity
    /** The licence server the app asks (MedRig's in the med flavour). */
    internal var licence: LicenceServer? = null

    /**
     * What a new process of the app starts with; the tests of a run share one JVM. Not the employees
     * database opened on some test's files, the board service bound to them, nor a message in
     * Material's queue whose timeout went with that test's looper.
     */
    fun newProcess() {
        // Nulls the static singletons by reflection, so the next access builds new ones for this
        // test.
        EmployersDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DeviceManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        MainActivity.lightController = null // a terminal's start in an earlier test hands its board's light over
        UsbScaleReader.sharedData.value = ""
        MainActivity.stateLiveData.value = ""
        // A licence answer posted as an earlier test ended went with that test's main looper (one still
        // queued is passed on first): else PaidFunViewModel's shared holders would pass on no later answer.
        DeviceRig.pass(0)
        // LiveData.postValue schedules a dispatch only while mPendingData is NOT_SET, so a value
        // left pending from a dead looper would stop every later post.
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        val none = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        for (field in PaidFunViewModel::class.java.declaredFields) {
            // get(null) reads static fields; only fields whose type is a LiveData are reset, and
            // the others are skipped.
            if (LiveData::class.java.isAssignableFrom(field.type)) pending.set(field.apply { isAccessible = true }.get(null), none)
        }
    }

    fun settings(vararg values: Pair<String, Any>) {
        // first_start is always written as false, so the app never shows its first-start path in
        // these tests.
        val editor = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("first_start", false)
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit, not apply, so the values are on disk before start launches the app.
        editor.commit()
    }

    fun start() {
        // The licence server (which refuses) on this machine, not the address the code names.
        licence = LicenceServer(0, true).apply { start() }.also { MainScreen.prepare(it) }
        // Animations end at once: a screen's long animation would otherwise run the test clock on.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        activity = MainScreen.launch()
        // Advances the rig's clock by 100 ms, so the launch's first queued work runs before the
        // test continues.
        DeviceRig.pass(100)
    }

    /**
     * MainActivity is not stopped (the app ends its process when it stops outside the settings):
     * MainScreen.finish ends its observers.
     */
    fun stop() {
        MainScreen.finish()
        // The licence server can be null if start never ran.
        licence?.stop()
        unpaid()
    }

    /** The paid functions set on by the test are off again and set no more. */
    fun unpaid() {
        // A new PaidFunViewModel reaches the same holder the observer was added to, so the same
        // paidAgain instance can be removed.
        PaidFunViewModel().stateLiveData.removeObserver(paidAgain)
        // Flags go off before the list is cleared, so those the test turned on are turned off.
        paid(false)
        paidFunctions = emptyList()
    }

    private var paidFunctions = emptyList<String>()
    private var answered = 0
    /**
     * Records how many licence requests had been made when this answer came, and then turns the
     * flags on again.
     */
    private val paidAgain = Observer<String> { answered = licence!!.requests().size; paid(true) }

    /**
     * The paid functions named (PaidFunViewModel's fields: "cardAuth", "autoStart", ...) set on by the
     * test, with the licence's "active", after each answer of the app's own licence check (which refuses).
     */
    fun paidAfterEachAnswer(vararg functions: String) {
        // "active" is always included, as the licence itself must read as active.
        paidFunctions = listOf("active") + functions
        PaidFunViewModel().stateLiveData.observeForever(paidAgain)
    }

    /** Waits until the app's licence check of the connected tester ("session" in the med flavour) is answered and the state set again. */
    fun testerCheckAnswered(action: String = "check") = DeviceRig.waitFor(15000) {
        val requests = licence!!.requests()
        // Done only when a request with this action exists and paidAgain has run since the latest
        // request: with 2 requests and answered 1 it keeps waiting.
        requests.any { JSONObject(it.text()).optString("action") == action } && answered == requests.size
    }

    @Suppress("UNCHECKED_CAST")
    private fun paid(on: Boolean) = paidFunctions.forEach {
        val field = PaidFunViewModel::class.java.getDeclaredField(it).apply { isAccessible = true }
        // "active" is a plain static boolean, while the other names are static
        // MutableLiveData<Boolean> holders set through value.
        if (it == "active") field.setBoolean(null, on) else (field.get(null) as MutableLiveData<Boolean>).value = on
    }

    val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * Throws if the graph has no current destination yet.
     */
    val destination: Int get() = nav.currentDestination!!.id

    /** The screen shown, once its fragment transaction has run. */
    inline fun <reified T> fragment(): T {
        val screens = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager
        // Runs pending transactions on every poll, so a navigation already queued counts before
        // the type check.
        DeviceRig.waitFor(15000) { screens.executePendingTransactions(); screens.primaryNavigationFragment is T }
        return screens.primaryNavigationFragment as T
    }

    /** Bluetooth on and location on, as the startup check asks. */
    fun radiosOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Sets high-accuracy location mode in secure settings alongside the shadow's location
        // flag.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
    }

    /** The running BLE scan sees this device advertise. */
    fun advertise(device: BluetoothDevice) {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // Waits until the app has registered a scan callback, since a result sent earlier would
        // reach nobody.
        DeviceRig.waitFor(15000) { shadowOf(scanner).scanCallbacks.isNotEmpty() }
        // Iterates over a copy, so a callback that stops the scan during dispatch does not change
        // the list being walked.
        for (callback in shadowOf(scanner).scanCallbacks.toList()) {
            // Sends the device with no scan record, RSSI -50 and timestamp 0 to every registered
            // callback.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0L))
        }
    }

    /** Texts on screen, the snackbars' included. */
    fun texts() = MainScreen.texts(activity.window.decorView)
}
