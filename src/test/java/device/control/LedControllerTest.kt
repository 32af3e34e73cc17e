package device.control

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import device.DeviceManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // CrashHandler is not in the build yet
class LedControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun nodes() = listOf("white_led", "green_led", "red_led").map {
        File(context.filesDir, "board/$it").readText()
    }

    /** The board's light controller, reached as SplashActivity reaches it, driven as MainActivity.setLight does. */
    @Test
    fun passLightsGreenAndFailLightsRedOnTheBoardNodes() {
        // LedController reads the board's build description (8 characters at least) when it is made.
        ShadowSystemProperties.override("ro.build.description", "standin-user 15 board")
        val board = DeviceManager.getInstance(context)
        board.init(context)
        val light = board.getLightController()

        // PassResult.Passing
        light.showPassing(); light.refresh(); light.clearAlarm()
        assertEquals(listOf("1", "0", "0"), nodes())

        // PassResult.Passed
        light.showReady(); light.refresh(); light.clearAlarm()
        assertEquals(listOf("0", "1", "0"), nodes())

        // PassResult.NotPassed: red stays lit until the next result
        light.showFailed(); light.refresh(); light.showReady()
        assertEquals(listOf("0", "0", "1"), nodes())
    }
}
