package talravel.by.alcoshow.fragments

import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.slider.Slider
import com.google.android.material.timepicker.MaterialTimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import talravel.by.alcoshow.activities.MainActivity
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["talravel.by.alcoshow.activities"])
class TerminalScreensTest {
    private val rig = AdminRig()

    @After
    fun stop() = rig.stop()

    @Test
    fun sliderSettingIsKept() {
        rig.start()
        rig.drawer(R.id.nav_settings_item)
        rig.view<EditText>(R.id.pinInput).setText("1111")
        rig.idle()
        assertTrue(rig.screen() is TerminalSettingsFragment)

        rig.view<Slider>(R.id.thresholdSlider).value = 92f
        rig.drawer(R.id.nav_main)
        rig.drawer(R.id.nav_settings_item)
        rig.view<EditText>(R.id.pinInput).setText("1111")
        rig.idle()

        assertEquals(92f, rig.view<Slider>(R.id.thresholdSlider).value)
        assertEquals(92f, rig.settings.getFloat("api_score", 0f))
    }

    @Test
    fun restartScheduleIsSavedAndReadByTheScheduler() {
        rig.start(terminal = true)
        rig.drawer(R.id.terminalRestartFragment)
        val today = LocalDate.now().dayOfWeek.value
        val boxes = listOf(R.id.monCheck, R.id.tueCheck, R.id.wedCheck, R.id.thuCheck, R.id.friCheck, R.id.satCheck, R.id.sunCheck)
        rig.view<CheckBox>(boxes[today - 1]).performClick()
        val time = rig.view<EditText>(R.id.filterOptionsEditText)
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        rig.idle()
        var picker: MaterialTimePicker? = null
        rig.main.onActivity { picker = it.supportFragmentManager.findFragmentByTag("TIME_PICKER") as MaterialTimePicker }
        picker!!.hour = 0
        picker!!.minute = 0
        picker!!.requireView().findViewById<android.view.View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        rig.idle()
        rig.drawer(R.id.nav_main)

        assertEquals("$today", rig.settings.getString("restart_days", ""))
        assertEquals("00:00", rig.settings.getString("restart_time", ""))

        // The next start of the main screen checks the schedule: today, past 00:00, so the board reboots.
        ActivityScenario.launch(MainActivity::class.java)
        rig.waitUntil { rig.app.getSharedPreferences("board", 0).getInt("reboot_count", 0) == 1 }
        assertEquals(LocalDate.now().toString(), rig.settings.getString("last_restart", ""))
    }
}
