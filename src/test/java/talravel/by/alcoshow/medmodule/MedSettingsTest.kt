/*
 * Checks the med settings screen through the app. Each test starts the rig, waits for
 * authorisation, opens settings by the drawer and the PIN, changes something, and checks what
 * lands in the settings preferences and how the app then behaves. The step list changes the order
 * of the check's screens. The form's fields go to named keys when the screen is left. Paid
 * requests go to the refusing licence server, and a language choice restarts the app. tearDown
 * stops the rig and zeroes ShadowProcessPhoenix.rebirths.
 */
package talravel.by.alcoshow.medmodule

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import adapters.ListReorderer
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import res.R
import talravel.by.alcoshow.activities.ShadowProcessPhoenix
import talravel.by.alcoshow.medmodule.activities.MedMainActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class, ShadowProcessPhoenix::class])
class MedSettingsTest {
    private val rig = MedRig()

    @After
    fun tearDown() {
        rig.stop()
        ShadowProcessPhoenix.rebirths = 0
    }

    /** The settings as the app opens them: the drawer's item, then the PIN. */
    private fun openSettings() {
        rig.drawer(R.id.nav_settings)
        rig.waitForScreen(R.id.nav_settings)
        // Entering "1111" is enough to move on to the settings screen; no button is pressed.
        rig.view<EditText>(R.id.pinInput).setText("1111")
        rig.waitForScreen(R.id.medSettingsFragment)
    }

    private fun steps() = rig.view<RecyclerView>(R.id.recyclerView)

    @Test
    fun disabledAndMovedStepsChangeTheOrderOfTheCheck() {
        // Saved by an earlier version, with a step that has no default of that name now: it is left out.
        rig.settings.edit().putBoolean("no_auth_switch", true)
            .putString("med_steps_fragments", "0:Термометр:true,0:Алкотестирование:true,0:Пульсоксиметр:true,0:Тонометр:true").commit()
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)
        openSettings()

        // Steps: thermometer, alcotester, tonometer. The thermometer is switched off, the
        // tonometer dragged above the alcotester.
        val list = steps()
        // Rows exist only after layout, so the first view holder is awaited before any row is
        // touched.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(3, list.childCount) // all the steps' rows shown at once
        val thermometerRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        thermometerRow.findViewById<android.widget.CheckBox>(R.id.check_box).performClick()
        (list.adapter as ListReorderer).moveItem(2, 1)
        rig.drawer(R.id.medStartFragment)

        rig.waitForScreen(R.id.medAuthFragment)
        rig.click(R.id.secondaryButton)
        rig.waitForScreen(R.id.medQuestion)
        // With the thermometer off and the tonometer first, the question screen's stop button
        // leads straight to tonometer_step.
        rig.click(R.id.stopButton)
        rig.waitForScreen(R.id.tonometer_step)
        // Worked: "0:Термометр:false" keeps what follows its first colon, "Термометр:false", so
        // the leading field is left out of the comparison.
        assertEquals("Термометр:false,Тонометр:true,Алкотестирование:true",
            rig.settings.getString("med_steps_fragments", "")!!.split(",").joinToString(",") { it.substringAfter(":") })
    }

    @Test
    fun settingsShownOnTheFormAreSavedAndReadBack() {
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)
        openSettings()
        rig.view<EditText>(R.id.inputEditText4).setText("127.0.0.1:9443")
        rig.click(R.id.materialSwitch1)
        rig.view<Slider>(R.id.slider5).value = 25f
        rig.drawer(R.id.medStartFragment) // the form is saved when the screen is left
        rig.waitForScreen(R.id.medAuthFragment)

        assertEquals("127.0.0.1:9443", rig.settings.getString("skud_uri", ""))
        assertTrue(rig.settings.getBoolean("auto_skud_resend", false))
        assertEquals(25f, rig.settings.getFloat("reset_time", 0f))

        openSettings()
        assertEquals("127.0.0.1:9443", rig.view<EditText>(R.id.inputEditText4).text.toString())
        assertTrue(rig.view<MaterialSwitch>(R.id.materialSwitch1).isChecked)
        assertEquals(25f, rig.view<Slider>(R.id.slider5).value)
        rig.controller.pause().resume() // and when it resumes
        // A pause and resume leaves skud_uri as it was entered.
        assertEquals("127.0.0.1:9443", rig.settings.getString("skud_uri", ""))
    }

    @Test
    fun paidFunctionRequestAndActivationAreRefused() {
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)
        openSettings()

        rig.click(R.id.appCompatButton4)
        // The refused request shows errorMessage; the button is then awaited enabled before the
        // next one is pressed.
        waitFor(10000) { rig.shownTexts().contains(rig.activity.getString(app.res.StyleIds.errorMessage)) }
        waitFor { rig.view<android.view.View>(R.id.appCompatButton4).isEnabled }
        rig.click(R.id.appCompatButton3)
        waitFor(10000) { rig.view<android.view.View>(R.id.appCompatButton3).isEnabled }

        // requests() lists every request the licence server got; the last is the activation, whose
        // JSON body carries action "activate".
        val paths = rig.licence.requests().map { it.path }
        assertTrue(paths.contains("/paid_functions/status/"))
        assertEquals("activate", org.json.JSONObject(rig.licence.requests().last().text()).getString("action"))
        // The paid switches stay unavailable: Telegram, card and recognition.
        assertFalse(rig.view<MaterialSwitch>(R.id.materialSwitch11).isEnabled)
        assertFalse(rig.view<MaterialSwitch>(R.id.materialSwitch4).isEnabled)
        assertFalse(rig.view<MaterialSwitch>(R.id.materialSwitch8).isEnabled)
    }

    @Test
    fun languageChosenInTheSheetIsSavedAndTheAppRestartsInIt() {
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)
        // Each triple gives the sheet's button, the saved code and the three texts expected.
        // English comes first and Russian second, so the run ends back in ru.
        for ((choice, language, texts) in listOf(Triple(R.id.english, "en", listOf("Home", "Connect", "Employees")),
            Triple(R.id.russian, "ru", listOf("Главная", "Подключить", "Сотрудники")))) {
            openSettings()
            rig.click(R.id.linearLayout13)
            // The sheet's view exists only once its fragment transaction has run, hence the wait.
            waitFor { rig.activity.supportFragmentManager.findFragmentByTag("LanguageSheet")?.view != null }
            rig.activity.supportFragmentManager.findFragmentByTag("LanguageSheet")!!.requireView().findViewById<View>(choice).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { ShadowProcessPhoenix.rebirths == 1 }
            assertEquals(language, rig.settings.getString("language", ""))

            // Zeroing the count means the next round's wait for 1 needs a new restart.
            ShadowProcessPhoenix.rebirths = 0
            rig.restart() // without the devices: the home screen asks for the tester
            rig.waitForScreen(R.id.medStartFragment)
            waitFor { rig.view<View>(R.id.connectButton).visibility == View.VISIBLE }
            // the drawer, the home screen, the settings
            val shown = listOf(MedMainActivity.binding.navigationView.menu.findItem(R.id.medStartFragment).title,
                rig.view<TextView>(R.id.connectButton).text)
            openSettings()
            // Worked: for english, the drawer's home item, the connect button and appCompatButton2
            // must read Home, Connect and Employees.
            assertEquals(texts, (shown + rig.view<TextView>(R.id.appCompatButton2).text).map { it.toString() })
        }
    }
}
