/*
 * Runs the app from SplashActivity through every activity it starts, against a LicenceServer and
 * with settings written as after an earlier start. Each pass builds the activity named by the last
 * started intent and runs the main looper until that screen starts another or its time runs out.
 * It then prints the texts shown and, when the screen is laid out, saves a PNG of its decor view.
 * The run ends at the first screen that starts nothing in its time.
 */
package start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties
import standin.server.LicenceServer
import talravel.by.alcoshow.BuildConfig
import talravel.by.alcoshow.activities.MainScreen
import talravel.by.alcoshow.activities.SplashActivity

/**
 * The start (README: mvn -q test -Pstart): SplashActivity under Robolectric with the stand-ins,
 * followed from screen to screen; each screen reached is printed with its visible texts and drawn
 * to target/screens/<n>-<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val licence = LicenceServer(0, true).start()
        // commit() writes synchronously, so the settings are in place before the first activity
        // reads them.
        app.getSharedPreferences("settings", 0).edit()
            .putString("license_uri", licence.address()) // the licence server: the stand-in here
            .putString("board_serial", "TERM-0001") // the board service stand-in's serial number
            .putBoolean("first_start", false) // the permissions were granted at an earlier start
            .commit()
        shadowOf(app).grantPermissions(*MainScreen.permissions)
        // Called before any activity starts, so CameraX is configured before the app first uses
        // it.
        cameraNeverOpens()
        ShadowSystemProperties.override("ro.build.description", "standin-user 15 board") // the terminal board's build
        println("Flavour: ${BuildConfig.FLAVOR}")
        // Each pass replaces intent with the next started one; null ends the loop.
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        var screen = 0
        while (intent != null) {
            // The class is loaded from the intent's component name; asSubclass throws if it is not
            // an Activity.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // setup() takes the activity through create, start, resume and becoming visible.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // SplashActivity gets 20 s of real time to move on; every other screen gets 10 s.
            intent = nextScreen(app, if (activity is SplashActivity) 20_000 else 10_000)
            // The screen is shown after nextScreen returns, so it is captured as it stands when
            // the next start is seen or its time runs out.
            show(++screen, activity)
        }
        licence.stop()
    }

    /** Runs the main looper until the screen starts another activity, or for at most [millis]. */
    private fun nextScreen(app: Application, millis: Long): Intent? {
        // The limit is wall-clock time; the 50 ms sleeps let other threads progress between looper
        // runs.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // idle() runs every task already due on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so each start is followed once.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun show(n: Int, activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // isShown is false if this view or any ancestor is not visible, which skips hidden
            // subtrees entirely.
            if (!view.isShown) return
            // Blank or whitespace-only texts are skipped.
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        // Only the most recent dialog, and only while it is showing. Its texts follow a "[dialog]"
        // marker.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts += "[dialog]"; collect(it.window!!.decorView) }
        // The path is relative to the working directory, for example
        // target/screens/1-SplashActivity.png.
        val file = File("target/screens/$n-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        // Bitmap.createBitmap throws for a zero width or height, so a screen that is not laid out
        // gets no image.
        if (root.width > 0 && root.height > 0) {
            // Under NATIVE graphics mode, drawing into this bitmap produces real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen $n: ${activity.javaClass.simpleName} ($file)")
        texts.forEach { println("  $it") }
    }
}
