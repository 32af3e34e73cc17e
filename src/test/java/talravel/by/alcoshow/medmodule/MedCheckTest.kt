/*
 * Drives the med flavour end to end through MedRig. Settings are committed before rig.start(),
 * then each test moves the app with clicks and with readings fed to the rig's tester, thermometer,
 * tonometer and card reader. It then checks the screens reached, the MeasurementViewModel values
 * and what the local TelegramServer received. Paid functions stay refused until a test calls
 * rig.paidAfterEachAnswer. The server and rig live for one test, and tearDown stops both and puts
 * ShadowProcessPhoenix.rebirths back to 0, a count kept on the shadow class that would otherwise
 * carry into the next test.
 */
package talravel.by.alcoshow.medmodule

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.prefs.MeasurementViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.server.TelegramServer
import talravel.by.alcoshow.activities.ShadowProcessPhoenix
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig
import viewmodels.EmployerViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class, ShadowProcessPhoenix::class])
class MedCheckTest {
    private val rig = MedRig()
    private val telegram = TelegramServer(0).also { it.start() }

    @After
    fun tearDown() {
        rig.stop()
        telegram.stop()
        ShadowProcessPhoenix.rebirths = 0
    }

    /** The report is sent to Telegram, paid for (set by the test after each answer of the licence check). */
    @Test
    fun checkRunsTheStepsInOrderWithTheirDevicesAndItsReportReachesTheBot() {
        // commit() writes synchronously, so these switches are on disk before rig.start() launches
        // the app; telegram_url sends the report to this test's server.
        rig.settings.edit().putBoolean("no_auth_switch", true).putBoolean("telegram_switch", true)
            .putString("telegram_chat_id", "42").putString("telegram_url", telegram.botUrl("T")).commit()
        rig.start()
        rig.paidAfterEachAnswer("telegram")
        val screens = mutableListOf<Int>()
        // Every destination from here on is recorded, repeats included; the final assertion drops
        // everything before the first medAuthFragment and then every medAuthFragment. For example
        // [medStartFragment, medAuthFragment, medQuestion, …, finishFragment, medStartFragment,
        // medAuthFragment] becomes [medQuestion, …, finishFragment, medStartFragment].
        rig.nav.addOnDestinationChangedListener { _, destination, _ -> screens.add(destination.id) }
        val measured = ViewModelProvider(rig.activity)[MeasurementViewModel::class.java]

        rig.waitForScreen(R.id.medAuthFragment)
        FlowRig.testerCheckAnswered("session")
        rig.click(R.id.secondaryButton) // no authorisation
        rig.waitForScreen(R.id.medQuestion)
        rig.click(R.id.startButton)
        rig.waitForScreen(R.id.medThermometerFragment)
        rig.thermometer.measure(36.6)
        rig.waitForScreen(R.id.nextStepFragment)
        // The breath is given only once the device manager's capture state is Blow, with a longer
        // 10 s limit.
        waitFor(10000) { rig.activity.deviceManager?.testState?.value == app.core.CaptureState.Blow }
        rig.tester.tester.blow(0.045)
        rig.waitForScreen(R.id.tonometer_step)
        rig.click(R.id.capture_button)
        // Likewise, the reading is sent only after the measuring view is visible.
        waitFor { rig.activity.findViewById<android.view.View>(R.id.state_measuring)?.visibility == android.view.View.VISIBLE }
        rig.tonometer.measure(125, 82, 71)
        rig.waitForScreen(R.id.finishFragment)

        assertEquals(true, measured.faceDetectedLive.value)
        assertEquals("36.6", measured.temperatureLive.value)
        // The 0.045 blown into the tester is what faceDistanceLive holds, compared as a Double
        // within 1e-9.
        assertEquals(0.045, measured.faceDistanceLive.value!!, 1e-9)
        assertEquals("125/82", measured.pressureLive.value)
        assertEquals("71", measured.pulseLive.value)
        // Waiting for the sentTest text before reading messages() lets single() fail on a missing
        // or a duplicate send.
        waitFor { rig.activity.findViewById<android.widget.TextView>(R.id.message_text)?.text == rig.activity.getString(R.string.sentTest) }
        val report = telegram.messages().single()
        assertEquals("42", report.chatId)
        // The report text is also the failure message, so a miss prints the whole report; "%.3f"
        // uses the JVM's default locale, which gives "0.045" where the decimal mark is a dot.
        for (value in listOf("36.6°C", String.format("%.3f", 0.045), "125/82 мм.рт.ст", "71 уд/мин")) assertTrue(report.text, report.text.contains(value))
        assertFalse(report.text, report.text.contains(rig.activity.getString(R.string.exceeded))) // 0.045 is within the limit
        // Back to the start, which goes on to the next person's authorisation, the values cleared.
        rig.waitForScreen(R.id.medAuthFragment)
        assertNull(measured.temperatureLive.value)
        // The steps are reached through the authorisation step, the root of the steps.
        assertEquals(
            listOf(R.id.medQuestion, R.id.medThermometerFragment, R.id.nextStepFragment, R.id.tonometer_step,
                R.id.finishFragment, R.id.medStartFragment),
            screens.dropWhile { it != R.id.medAuthFragment }.filter { it != R.id.medAuthFragment }
        )
    }

    /** Card authorisation, refused by the app's own licence check, then paid for (set by the test after each answer). */
    @Test
    fun cardFromTheReaderAuthorisesAKnownEmployeeOnceTheCardFunctionIsPaid() {
        rig.settings.edit().putBoolean("card_auth_switch", true).commit()
        rig.start()
        val employers = ViewModelProvider(rig.activity)[EmployerViewModel::class.java]
        // join() waits for the insert, so Ivanov's row is stored before any card is read.
        runBlocking { employers.insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        rig.waitForScreen(R.id.medAuthFragment)
        assertFalse(rig.view<android.view.View>(R.id.secondaryButton).isShown) // no check without identification
        // As a number, 00 BC 61 4E is 0x00BC614E = 12345678, the digits of the "0012345678" given
        // to Ivanov, whom this card brings up once paid.
        val card = byteArrayOf(0x00, 0xBC.toByte(), 0x61, 0x4E)

        rig.cardReader.present(1, card)
        waitFor(10000) { rig.shownTexts().contains(rig.activity.getString(R.string.paid_function_not_active)) }
        assertEquals(R.id.medAuthFragment, rig.nav.currentDestination?.id)
        assertNull(ViewModelProvider(rig.activity)[MeasurementViewModel::class.java].employeeLive.value)
        // A card that is not on the list
        rig.cardReader.present(1, byteArrayOf(0x00, 0x00, 0x00, 0x05))
        waitFor(10000) { rig.shownTexts().contains(rig.activity.getString(R.string.employee_not_found)) }
        // A type-7 card whose kept eight hex digits start with 8 or above is read, not refused.
        rig.cardReader.present(7, byteArrayOf(0x0A, 0x80.toByte(), 0xBC.toByte(), 0x61, 0x4E))
        // Worked: of 0A 80 BC 61 4E the kept 80 BC 61 4E make 0x80BC614E = 2147483648 + 12345678 =
        // 2159829326, above Int.MAX_VALUE, and the whole number is expected.
        waitFor(10000) { rig.shownTexts().contains("Номер карты: 2159829326") }

        // From here on the licence server answers with cardAuth paid, so the same card now leads
        // on.
        rig.paidAfterEachAnswer("cardAuth")
        FlowRig.testerCheckAnswered("session")
        rig.cardReader.present(1, card)
        rig.waitForScreen(R.id.medQuestion)
        assertEquals("Ivanov", ViewModelProvider(rig.activity)[MeasurementViewModel::class.java].employeeLive.value?.name)
    }

    @Test
    fun storedTelegramReportIsResentWithItsPhotos() {
        // Each photo should come back as its own message carrying these exact bytes.
        val photos = JSONArray().put(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP))
            .put(Base64.encodeToString(byteArrayOf(4, 5), Base64.NO_WRAP))
        val report = JSONObject().put("url", telegram.botUrl("T") + "sendMediaGroup").put("caption", "Сотрудник: Ivanov")
            .put("chat_id", "42").put("photos", photos)
        DeviceRig.context.getSharedPreferences("telegram_results", Context.MODE_PRIVATE).edit()
            .putString("results", JSONArray().put(report).toString()).commit()
        rig.settings.edit().putBoolean("auto_telegram_resend", true).commit()
        rig.start()

        // Two photos give two messages, with the caption on the first.
        waitFor(10000) { telegram.messages().size == 2 }
        val messages = telegram.messages()
        assertEquals(listOf("42", "42"), messages.map { it.chatId })
        assertEquals("Сотрудник: Ivanov", messages[0].text)
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), messages.map { it.photo.toList() })
        // The default "" differs from "[]", so this waits for the queue to be written back empty,
        // not for the key to vanish.
        waitFor { DeviceRig.context.getSharedPreferences("telegram_results", Context.MODE_PRIVATE).getString("results", "") == "[]" }
    }

    /** A USB thermometer or tester plugged in while the app runs: the app restarts, and its start finds it. */
    @Test
    fun usbDeviceAttachedRestartsTheApp() {
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)

        DeviceRig.context.sendBroadcast(android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED))
        waitFor { ShadowProcessPhoenix.rebirths == 1 }
    }
}
