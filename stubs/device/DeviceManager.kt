// Stand-in for the terminal board's vendor service (device.DeviceManager), which no registry
// serves. Written from the calls of SplashActivity, MainActivity and MedSettingsFragment: it
// records what it is told (SharedPreferences "board": kiosk package/mode, bar and screen states,
// the last system time set, the reboot count) and answers from settings: the serial number is
// SharedPreferences "settings" key "board_serial" (none until it is set). The light controller it
// hands out takes its node paths from this service: files red_led, green_led, white_led and relay
// in the app's files/board directory.
// (Kotlin, so that it compiles before the app's Java classes it hands out.)
package device

import android.content.Context
import android.content.SharedPreferences
import device.control.CallbackHolder
import device.control.LedController
import device.control.ServiceProxy
import java.io.File
import java.util.Locale
import remote.IRemoteService

class DeviceManager private constructor(context: Context) {
    private val context: Context = context.applicationContext
    private var ready = false
    private var readyListener: (() -> Unit)? = null

    /** The stand-in service is bound at once; a listener set before or after hears it. */
    fun init(context: Context) {
        ready = true
        readyListener?.invoke()
    }

    fun setOnReadyListener(listener: () -> Unit) {
        readyListener = listener
        if (ready) listener()
    }

    fun getSerialNumber(): String? =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("board_serial", null)

    fun getLightController(): LedController {
        val nodes = File(context.filesDir, "board").apply { mkdirs() }
        val paths = ServiceProxy().apply { setService(Nodes(nodes)) }
        return LedController.getInstance(context).apply { init(paths, SERVICE_LEVEL, CallbackHolder()) }
    }

    fun setKioskPackage(packageName: String) = record { putString("kiosk_package", packageName) }
    fun setKioskMode(on: Boolean) = record { putBoolean("kiosk_mode", on) }
    fun setSystemBarVisible(visible: Boolean) = record { putBoolean("system_bar_visible", visible) }
    fun setNavigationVisible(visible: Boolean) = record { putBoolean("navigation_visible", visible) }
    fun setStatusBarVisible(visible: Boolean) = record { putBoolean("status_bar_visible", visible) }
    fun setNavigationBarVisible(visible: Boolean) = record { putBoolean("navigation_bar_visible", visible) }
    fun setImmersive(on: Boolean) = record { putBoolean("immersive", on) }
    fun setStatusBarLocked(locked: Boolean) = record { putBoolean("status_bar_locked", locked) }
    fun setNavigationLocked(locked: Boolean) = record { putBoolean("navigation_locked", locked) }
    fun setScreenLocked(locked: Boolean) = record { putBoolean("screen_locked", locked) }

    /** A stand-in board can't restart the device: the request is counted. */
    fun reboot() = record { putInt("reboot_count", board().getInt("reboot_count", 0) + 1) }

    /** Month is 1-12; kept as "yyyy-MM-ddTHH:mm:ss" instead of setting the clock. */
    fun setSystemTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int) = record {
        putString("system_time", String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d", year, month, day, hour, minute, second))
    }

    private fun board(): SharedPreferences = context.getSharedPreferences("board", Context.MODE_PRIVATE)

    private fun record(change: SharedPreferences.Editor.() -> Unit) {
        board().edit().apply(change).apply()
    }

    /** The board's node paths as its service gives them. */
    private class Nodes(private val dir: File) : IRemoteService {
        override fun getGreenLedPath(): String = File(dir, "green_led").path
        override fun getRedLedPath(): String = File(dir, "red_led").path
        override fun getRelayPath(): String = File(dir, "relay").path
        override fun getWhiteLedPath(): String = File(dir, "white_led").path
    }

    companion object {
        /**
         * The service level reported to LedController.init; from 7 on it writes the nodes whose
         * paths this service gives.
         */
        private const val SERVICE_LEVEL = 7

        private var instance: DeviceManager? = null

        @Synchronized
        fun getInstance(context: Context): DeviceManager =
            instance ?: DeviceManager(context).also { instance = it }
    }
}
