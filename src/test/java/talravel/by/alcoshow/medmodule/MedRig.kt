/*
 * Starts the med flavour in Robolectric the way the app does and gives tests the handles they
 * need: the devices the test drives, the NavController, the settings, and helpers to click, pick
 * drawer items, wait for screens and read snackbars. A rig is made per test, and its construction
 * resets process state and settings. start() attaches the devices and launches MedMainActivity,
 * restart() relaunches without devices, and stop() undoes everything. Tests therefore write
 * settings before start() and call stop() in their teardown.
 */
package talravel.by.alcoshow.medmodule

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import kotlinx.coroutines.runBlocking
import org.acra.ACRA
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import res.R
import start.cameraNeverOpens
import standin.devices.CardReaderStandIn
import standin.devices.E200StandIn
import standin.devices.LineDevice
import standin.devices.ThermometerStandIn
import standin.devices.TonometerStandIn
import standin.server.LicenceServer
import talravel.by.alcoshow.activities.MainScreen
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.fragments.FlowRig
import talravel.by.alcoshow.medmodule.activities.MedMainActivity
import viewmodels.EmployerViewModel

/**
 * The med flavour as the app starts it (SplashActivity, then MedMainActivity), with the stand-in
 * devices of the check where the app looks for them and the licence server that refuses.
 */
class MedRig {
    val licence = LicenceServer(0, true).also { it.start() }
    val tester = E200StandIn()
    val thermometer = ThermometerStandIn()
    val tonometer = TonometerStandIn()
    val cardReader = CardReaderStandIn()
    lateinit var controller: ActivityController<MedMainActivity>
    val activity: MedMainActivity get() = controller.get()
    val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).navController
    val settings: SharedPreferences = DeviceRig.context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    init {
        FlowRig.newProcess()
        clearEmployees()
        // Animations advance with the looper's clock (not straight to their end, past the screens' timers).
        ShadowChoreographer.setPaused(true)
        cameraNeverOpens()
        settings.edit().putBoolean("first_start", false).putString("license_uri", licence.address()).commit()
        // Robolectric's MediaPlayer plays only sources given MediaInfo; this registers the
        // test_finished sound as 500 ms long with no preparation delay.
        val sound = DataSource.toDataSource(DeviceRig.context, android.net.Uri.parse("android.resource://${DeviceRig.context.packageName}/${R.raw.test_finished}"))
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(500, 0))
    }

    /** Attaches the devices, starts the app in the med flavour and waits for its first screen. */
    fun start(): MedRig {
        // Devices are attached before launch() so the starting app finds them; the tester is told
        // ready only after the activity is set up.
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        DeviceRig.usbDevice(thermometerPath, 6790, "CH340", thermometer)
        LineDevice.attach("/dev/ttyS9", tonometer)
        LineDevice.attach("/dev/ttyS2", cardReader)
        launch()
        tester.tester.ready()
        return this
    }

    /** A restart of the app: this activity ends and the app starts as a new process starts it, the devices unplugged. */
    fun restart() {
        controller.pause().stop().destroy()
        detach()
        launch()
    }

    private fun launch() {
        SplashActivity.isTerminalMode = false // the phone's med flavour
        SplashActivity.isMedModule = true
        // setup() runs create, start, postCreate, resume and visible in one go, after the two
        // static flags are set.
        controller = Robolectric.buildActivity(MedMainActivity::class.java, MainScreen.handover()).setup()
    }

    /** FlowRig's, with this licence server: the paid functions named set on after each answer of the app's check. */
    fun paidAfterEachAnswer(vararg functions: String) {
        FlowRig.licence = licence
        FlowRig.paidAfterEachAnswer(*functions)
    }

    fun stop() {
        FlowRig.unpaid()
        // This check lets stop() run in teardown even when a test failed before start().
        if (::controller.isInitialized) controller.pause().stop().destroy()
        SplashActivity.isMedModule = false
        clearEmployees()
        ACRA.getErrorReporter().setEnabled(false) // work left running past the test ends no JVM
        licence.stop()
        detach()
    }

    /**
     * Frees all four paths, USB and serial, that start() attached.
     */
    private fun detach() = listOf(testerPath, thermometerPath, "/dev/ttyS9", "/dev/ttyS2").forEach { LineDevice.detach(it) }

    /** The database lives for the JVM: no employees of one test for the next. */
    private fun clearEmployees() = runBlocking { EmployerViewModel(DeviceRig.context).deleteAll().join() }

    /** Waits until the screen with this destination id is shown (its fragment resumed). */
    fun waitForScreen(id: Int, timeoutMs: Long = 15000) = try {
        waitFor(timeoutMs) {
            val destination = nav.currentDestination
            // The destination id can change before the new fragment is up; requiring the primary
            // fragment to be resumed and of the destination's class waits for the screen itself.
            destination?.id == id && fragment.isResumed &&
                (destination as FragmentNavigator.Destination).className == fragment.javaClass.name
        }
    } catch (e: IllegalStateException) {
        // waitFor's timeout arrives as IllegalStateException, as this catch relies on; it becomes
        // an AssertionError naming the expected id's entry name and the label shown.
        throw AssertionError("expected ${activity.resources.getResourceEntryName(id)}, shown ${nav.currentDestination?.label} ($fragment)")
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Picks an item of the drawer's menu. */
    fun drawer(itemId: Int) {
        MedMainActivity.binding.navigationView.menu.performIdentifierAction(itemId, 0)
    }

    /** A tap on a view that is shown. */
    fun click(id: Int) = check(view<View>(id).let { it.isShown && it.performClick() })

    val fragment: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.primaryNavigationFragment!!

    /** The texts of the messages (snackbars) shown on the activity. */
    fun shownTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // Every TextView under coordinatorLayout counts, not only a snackbar's, so a matching
            // text elsewhere in it also passes.
            if (view is TextView) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(MedMainActivity.binding.coordinatorLayout)
        return texts
    }

    // USB names of their own, so that the readers of an earlier test's app never reach these devices.
    private val testerPath = "/dev/bus/usb/001/${++attached}"
    private val thermometerPath = "/dev/bus/usb/002/$attached"

    companion object {
        private var attached = 0
    }
}
