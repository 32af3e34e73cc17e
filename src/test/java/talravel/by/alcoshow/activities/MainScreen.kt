/*
 * Drives the app's start in Robolectric tests. prepare writes the settings and grants the
 * permissions, handover runs SplashActivity and returns the intent it starts, and launch builds
 * MainActivity from that intent and records its controller. The recorded controllers are state
 * shared across calls: stop finds one by identity, and finish destroys them all and clears the
 * list, so every launch needs a finish at the end of the test. next takes intents off the shadow
 * application's queue of started activities, so each call sees a later start than the one before.
 */
package talravel.by.alcoshow.activities

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import app.bluetooth.DeviceRig.waitFor
import org.acra.ACRA
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import res.R
import standin.server.StandinServer
import start.cameraNeverOpens

/** SplashActivity, then MainActivity as SplashActivity hands over to it, on this machine's stand-ins. */
object MainScreen {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    )

    /**
     * The mobile flavour (which has no activation check) whatever flavour the build has; settings of a
     * later start (permissions granted then), or of the first, and the licence server stand-in, which refuses.
     */
    fun prepare(licence: StandinServer, firstStart: Boolean = false) {
        SplashActivity.isTerminalMode = false
        cameraNeverOpens()
        // On a first start no permission is granted, so the app's own permission path runs; on any
        // other start every entry of permissions is granted up front.
        if (!firstStart) shadowOf(app).grantPermissions(*permissions)
        // commit writes synchronously, so the values are stored before the activity built next
        // reads them.
        settings().edit().putString("license_uri", licence.address()).putBoolean("first_start", firstStart).commit()
    }

    fun settings() = app.getSharedPreferences("settings", 0)

    /** SplashActivity run until it hands over: the intent it starts the next screen with. */
    fun handover(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return next()
    }

    /** The intent the running screen starts the next screen with. */
    fun next(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so handover and each later next call
        // get different starts.
        waitFor(20_000) { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Controllers of every MainActivity launched since the last finish.
     */
    private val running = mutableListOf<ActivityController<MainActivity>>()

    fun launch(intent: Intent = handover()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { running += it }.get()

    /** The running MainActivity leaves the screen (another app comes to the front): paused and stopped. */
    fun stop(activity: MainActivity) {
        // single fails unless exactly one recorded controller holds this very activity, compared
        // by identity.
        running.single { it.get() === activity }.pause().stop()
    }

    /**
     * Null while the navigation controller has no current destination.
     */
    fun destination(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination?.id

    /** The texts the view shows (a snackbar's inside the coordinator, for one). */
    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so its children's texts are skipped even when
        // they are visible themselves.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // Depth-first in child index order, so the texts come out in the order of the view tree.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Work left running past a test (loops, device reads) no longer ends the test JVM through ACRA, nor
     * reaches the next test through the test's MainActivity: its observers end, as with the app's
     * process (stopped, MainActivity would end the JVM).
     */
    fun finish() {
        ACRA.getErrorReporter().setEnabled(false)
        // Moving the registry straight to DESTROYED ends the lifecycle-bound observers without
        // going through the controller's pause and stop.
        running.forEach { (it.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED }
        // Cleared so the next test's stop lookups and finish see only its own launches.
        running.clear()
    }
}
