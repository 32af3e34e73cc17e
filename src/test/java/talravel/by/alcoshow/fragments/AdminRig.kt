/*
 * Helpers for driving the started app. Constructing AdminRig starts a fresh process and opens the
 * database; start runs SplashActivity's hand-over and launches MainActivity. The wait helpers run
 * the main looper while real time passes, so both posted and delayed work complete. drawer,
 * screen, view and click act on MainActivity's drawer and on the fragment the nav host shows. stop
 * follows start: it finishes MainScreen's activities, stops the licence server and starts a fresh
 * process again. face builds bitmaps for face tests.
 */
package talravel.by.alcoshow.fragments

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import standin.server.LicenceServer
import res.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.MainScreen
import talravel.by.alcoshow.data.EmployersDatabase

/**
 * The app as it starts: SplashActivity, then the MainActivity it opens; screens are reached through
 * the drawer as the user reaches them.
 */
class AdminRig {
    val app: Application = ApplicationProvider.getApplicationContext()
    val settings = app.getSharedPreferences("settings", 0)!!
    lateinit var main: MainActivity
    private val licence = LicenceServer(0, true)

    init {
        FlowRig.newProcess()
        EmployersDatabase.getDatabase(app)
    }

    fun start(): AdminRig {
        // The server is started before prepare reads its address.
        MainScreen.prepare(licence.start())
        // The default argument runs SplashActivity's hand-over first.
        main = MainScreen.launch()
        idle()
        return this
    }

    fun stop() {
        MainScreen.finish()
        licence.stop()
        // A second newProcess so that state left by this rig does not reach the next one.
        FlowRig.newProcess()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until the condition holds (background work posts back to it); its clock
     * moves with the real one, so delays on the main thread end too.
     */
    fun waitUntil(millis: Long = 10_000, condition: () -> Boolean) {
        // The deadline is wall-clock time. Each round idles, checks, sleeps 20 ms and moves the
        // looper clock 20 ms, so a 10 s wait is at most about 500 rounds.
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (condition()) return
            // Checked after the condition, so a condition that holds on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs the main looper for a while, for work that should not change the screen. */
    fun settle(millis: Long = 1_000) {
        val end = System.currentTimeMillis() + millis
        // Same rounds as waitUntil with no condition, so it always takes the whole time.
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Taps the drawer item. */
    fun drawer(itemId: Int) {
        // Runs the item as a tap on it would.
        MainActivity.binding.navView.menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** The screen the navigation shows now. */
    fun screen(): Fragment {
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The host's primary navigation fragment is the destination on screen; the !! fails while
        // the graph shows none.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }
}

/**
 * A face for the stand-in SDK: a textured square on a plain background. A different seed gives a
 * different person.
 */
fun face(seed: Int, size: Int = 96): Bitmap {
    // Pixel i sits at x = i % size, y = i / size, row by row, as setPixels expects with a stride
    // of size.
    val pixels = IntArray(size * size) { i ->
        val x = i % size
        val y = i / size
        // The middle half on each axis: with size 96, x and y are in 24 until 72.
        if (x in size / 4 until size * 3 / 4 && y in size / 4 until size * 3 / 4) {
            // The grey changes every 6 pixels, and the seed scales the y term and shifts the
            // result, giving 30..229. For example, seed 3 at x 24, y 24 gives (4·53 + 4·97·3 + 93)
            // % 200 + 30 = 1469 % 200 + 30 = 99.
            val grey = ((x / 6) * 53 + (y / 6) * 97 * seed + seed * 31) % 200 + 30
            // Opaque grey: the same value in red, green and blue, with alpha 0xFF.
            0xFF000000.toInt() or (grey shl 16) or (grey shl 8) or grey
        } else {
            // Opaque white outside the square.
            0xFFFFFFFF.toInt()
        }
    }
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
}
