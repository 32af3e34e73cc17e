/*
 * Checks the sleep screen with API mode on, sleep_time 1 and direction enter. An idle minute on
 * the API home screen leads to the waiting screen, whose secondary button returns to API home and
 * stores exit as skud_dir. The last check clears the clock text on the screen left behind and
 * finds it still empty two seconds later.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.widget.Button
import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
class SleepTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() = FlowRig.stop()

    @Test
    fun idleIdentificationSleepsAndTheExitButtonSetsTheDirection() {
        FlowRig.settings("api_switch" to true, "api_uri" to "127.0.0.1:8443", "sleep_time" to 1L, "skud_dir" to "enter")
        FlowRig.start()
        waitFor(15000) { destination == R.id.nav_api_home }

        // Sixty-one one-second passes take the idle time past one minute.
        repeat(61) { DeviceRig.pass(1000) } // a minute with no one at the terminal
        waitFor(15000) { destination == R.id.nav_waiting }
        val sleepScreen = FlowRig.fragment<SleepFragment>().requireView()
        sleepScreen.findViewById<Button>(R.id.secondary_button).performClick()

        waitFor(15000) { destination == R.id.nav_api_home }
        assertEquals("exit", FlowRig.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("skud_dir", ""))
        // The clock of the screen left behind stops.
        val clock = sleepScreen.findViewById<TextView>(R.id.panel_footer_text)
        // The test clears the text itself, so any clock update within the next two seconds would
        // make it non-empty.
        clock.text = ""
        DeviceRig.pass(2000)
        assertEquals("", clock.text.toString())
    }
}
