/*
 * Shared by the terminal tests. start sets up a fresh process, a licence server and the terminal
 * settings. activate then builds SplashActivity, checks that it went to SNActivity after
 * check_mac, and calls SplashActivity's private post-activation steps by reflection, in order,
 * before it takes the hand-over intent. That intent is kept so main can launch MainActivity from
 * it again, and restart stops the current MainActivity and runs activate on the SplashActivity
 * intent the app starts. The licence server is handed to FlowRig, which stops it.
 */
package talravel.by.alcoshow.activities

import android.animation.ValueAnimator
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import app.bluetooth.DeviceRig
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemProperties
import standin.server.LicenceServer
import talravel.by.alcoshow.activities.MainScreen.app
import talravel.by.alcoshow.fragments.FlowRig
import viewmodels.EmployerViewModel
import viewmodels.PaidFunViewModel

/**
 * A terminal behind its activation. SplashActivity starts as on a terminal: it binds the board's
 * service (the stand-in; its serial number is the setting board_serial) and asks the licence
 * server's check_mac, which refuses: the app goes to the refusal screen. The test's own call then
 * stands for the activation: SplashActivity's own steps after the server's yes run (paid functions,
 * assets, face SDK, face templates) up to its hand-over, and MainActivity starts from that intent.
 * The screens and the paid state are then FlowRig's.
 */
object TerminalRig {
    /**
     * Set by each activate; calling main before any start throws on the uninitialised lateinit.
     */
    private lateinit var handover: Intent

    /** The settings given, then the terminal's start; MainActivity is FlowRig.activity. */
    fun start(vararg settings: Pair<String, Any>) {
        FlowRig.newProcess()
        val licence = LicenceServer(0, true).apply { start() }
        // FlowRig stops it and sets the paid state after each of its answers.
        FlowRig.licence = licence
        MainScreen.prepare(licence)
        SplashActivity.isTerminalMode = true // the terminal flavour
        ShadowSystemProperties.override("ro.build.description", "standin-user 15 board") // the board's build, read by its light controller
        // TERM-0001 is the serial that activate expects in the check_mac body.
        FlowRig.settings("board_serial" to "TERM-0001", *settings)
        // Animations end at once (as FlowRig's start): a screen's long animation would run the test clock on.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        activate(Intent(app, SplashActivity::class.java))
    }

    /**
     * MainActivity stops (not for the settings): the app disposes the face blocks and starts SplashActivity
     * again in the same process, which the test's activation takes past check_mac as at the start.
     */
    fun restart() {
        MainScreen.stop(FlowRig.activity)
        // The next started activity must be SplashActivity, which the app starts once MainActivity
        // stops.
        activate(MainScreen.next().also { assertEquals(SplashActivity::class.java.name, it.component!!.className) })
    }

    private fun activate(intent: Intent) {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The refusal screen starts first; its intent is taken off the queue here, so the next
        // call sees the hand-over.
        assertEquals(SNActivity::class.java.name, MainScreen.next().component!!.className)
        // last rather than single: after a restart the same server holds a check_mac for every
        // start.
        val check = FlowRig.licence!!.requests().last { it.path == "/check_mac/" }
        assertEquals("TERM-0001", JSONObject(check.text()).getString("mac_address"))

        // The activation, by the test's own call: what SplashActivity does once check_mac says yes,
        // except storing the terminal number (the check's key).
        fun step(name: String) = SplashActivity::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(splash)
        // The steps run in the order SplashActivity runs them after a yes, and goToMain comes
        // last.
        runBlocking { ViewModelProvider(splash)[PaidFunViewModel::class.java].loadPaidFunctions(splash, "") }
        step("copyAssets")
        step("initFaceSdk")
        // await blocks until the templates are loaded, so goToMain runs only after that.
        runBlocking { splash.loadFaceTemplates(ViewModelProvider(splash)[EmployerViewModel::class.java]).await() }
        step("goToMain")
        handover = MainScreen.next()
        assertEquals(MainActivity::class.java.name, handover.component!!.className)
        main()
    }

    /** MainActivity started (again) as SplashActivity hands over. */
    fun main() {
        FlowRig.activity = MainScreen.launch(handover)
        // Lets 100 ms pass so the work MainActivity posts at its start runs before the test goes
        // on.
        DeviceRig.pass(100)
    }

    fun stop() {
        FlowRig.stop()
        SplashActivity.isTerminalMode = false
    }

    /** What the board's service was told (its stand-in's record). */
    fun board() = app.getSharedPreferences("board", 0)
}
