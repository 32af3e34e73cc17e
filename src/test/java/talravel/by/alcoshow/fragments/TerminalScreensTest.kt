/*
 * Admin-screen tests on AdminRig, which opens screens through the drawer and waits with waitUntil.
 * They cover a slider value kept in api_score, the direction dialog saving skud_dir, a refused
 * licence renewal, and a restart schedule saved and shown again. openSettings gets past the PIN
 * screen, and shownTexts collects every TextView text in the window so that a message can be
 * found.
 */
package talravel.by.alcoshow.fragments

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.res.StyleIds
import com.google.android.material.slider.Slider
import com.google.android.material.timepicker.MaterialTimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import res.R
import viewmodels.PaidFunViewModel
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class TerminalScreensTest {
    private val rig = AdminRig()

    @After
    fun stop() = rig.stop()

    /** The texts on the main screen, messages included. */
    private fun shownTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        // The walk starts at the window's decor view, so texts outside the current fragment's
        // view, such as messages, are collected too.
        collect(rig.main.window.decorView)
        return texts
    }

    private fun openSettings() {
        rig.drawer(R.id.nav_settings_item)
        // 1111 opens the settings when no pin_code has been set, as it also does in
        // TerminalSettingsTest.
        rig.view<EditText>(R.id.pinInput).setText("1111")
        rig.idle()
        assertTrue(rig.screen() is TerminalSettingsFragment)
    }

    @Test
    fun sliderSettingIsKept() {
        rig.start()
        openSettings()

        rig.view<Slider>(R.id.thresholdSlider).value = 92f
        rig.drawer(R.id.nav_main)
        openSettings()

        // Both the reopened screen and the api_score preference hold 92, so the value was stored
        // and not only kept in the view.
        assertEquals(92f, rig.view<Slider>(R.id.thresholdSlider).value)
        assertEquals(92f, rig.settings.getFloat("api_score", 0f))
    }

    @Test
    fun directionChosenInTheDialogIsSaved() {
        rig.start()
        openSettings()

        rig.click(R.id.directionText)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.second_check_box).performClick()
        // The dialog closes by itself after the choice; the wait covers that.
        rig.waitUntil { !dialog.isShowing }

        assertEquals("exit", rig.settings.getString("skud_dir", ""))
        assertEquals("Направление: выход", rig.view<TextView>(R.id.directionText).text)
    }

    @Test
    fun renewalRefusedByTheLicenceServerChangesNothing() {
        rig.start()
        openSettings()
        val renew = rig.view<Button>(R.id.button4)

        renew.performClick()
        // The wait ends once the renew button is enabled again; only then is the refusal message
        // looked for and the paid state found still unpaid.
        rig.waitUntil { renew.isEnabled }

        val refused = rig.app.getString(StyleIds.errorMessage)
        rig.waitUntil { shownTexts().contains(refused) }
        assertFalse(PaidFunViewModel.isPaid())
    }

    @Test
    fun restartScheduleChosenOnTheScreenIsSavedAndShownAgain() {
        rig.start()
        rig.drawer(R.id.terminalRestartFragment)
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so today - 1 indexes boxes. On a
        // Wednesday, 3 picks wedCheck and restart_days becomes 3.
        val today = LocalDate.now().dayOfWeek.value
        val boxes = listOf(R.id.monCheck, R.id.tueCheck, R.id.wedCheck, R.id.thuCheck, R.id.friCheck, R.id.satCheck, R.id.sunCheck)
        rig.view<CheckBox>(boxes[today - 1]).performClick()
        val time = rig.view<EditText>(R.id.filterOptionsEditText)
        // A touch down on the time field is what brings up the picker found next by its
        // TIME_PICKER tag.
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        rig.idle()
        val picker = rig.main.supportFragmentManager.findFragmentByTag("TIME_PICKER") as MaterialTimePicker
        picker.hour = 7
        picker.minute = 5
        picker.requireView().findViewById<android.view.View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        rig.idle()
        rig.drawer(R.id.nav_main)

        assertEquals("$today", rig.settings.getString("restart_days", ""))
        // The time is stored zero-padded: hour 7 and minute 5 become 07:05.
        assertEquals("07:05", rig.settings.getString("restart_time", ""))
        rig.drawer(R.id.terminalRestartFragment)
        assertTrue(rig.view<CheckBox>(boxes[today - 1]).isChecked)
        assertEquals("07:05", rig.view<EditText>(R.id.filterOptionsEditText).text.toString())
    }
}
