/*
 * Drives MainActivity through MainScreen's prepare and launch against in-process LicenceServer,
 * SkudServer and TelegramServer instances. It uses USB and BLE devices from DeviceRig and a
 * CardReaderStandIn on /dev/ttyS2. Tests act through drawer menu items, dialogs, buttons and
 * broadcasts. They wait on the status text, snack-bar texts, shared preferences or what the
 * servers recorded. ShadowUsbLine carries USB transfers and ShadowProcessPhoenix counts restarts.
 * Reports are followed from the crash dialog through the job scheduler to the log file they write.
 * stop() finishes the screen, detaches the reader, stops the servers and resets the restart count
 * after every test.
 */
package talravel.by.alcoshow.activities

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import app.bluetooth.DeviceRig
import app.bluetooth.DingoDevice
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import org.junit.After
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.acra.sender.JobSenderService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.CardReaderStandIn
import standin.devices.E200StandIn
import standin.devices.LineDevice
import standin.devices.SentechBleStandIn
import org.robolectric.shadows.ShadowDialog
import standin.server.LicenceServer
import standin.server.SkudServer
import standin.server.TelegramServer
import talravel.by.alcoshow.activities.MainScreen.app
import talravel.by.alcoshow.crashes.CrashDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class, ShadowProcessPhoenix::class])
class MainActivityTest {
    /**
     * The servers are started as fields, so each test instance gets its own, and stop() shuts them
     * down.
     */
    private val licence = LicenceServer(0, true).start()

    /**
     * The employees file holds an empty JSON array; the cast is needed because start() is declared
     * with a wider type.
     */
    private val skud = SkudServer(0, File.createTempFile("employees", ".json").apply { writeText("[]") }, true).start() as SkudServer
    private val telegram = TelegramServer(0).start() as TelegramServer

    @After
    fun stop() {
        // The screen is finished before the devices and servers it uses are removed.
        MainScreen.finish()
        LineDevice.detach("/dev/ttyS2")
        listOf(licence, skud, telegram).forEach { it.stop() }
        // rebirths outlives the test instance, so it is reset for the next test to count from 0.
        ShadowProcessPhoenix.rebirths = 0
    }

    private companion object {
        /**
         * This lives in the companion, so it is shared by all instances in the JVM: the first
         * usbTester uses 101, the next 102, and so on.
         */
        var port = 100
    }

    /**
     * The "results" array of the given preferences file, or "[]" when none is stored.
     */
    private fun stored(file: String) = app.getSharedPreferences(file, 0).getString("results", "[]")

    /**
     * Written with commit(), so the entry exists before the activity is launched.
     */
    private fun store(file: String, results: JSONArray) =
        app.getSharedPreferences(file, 0).edit().putString("results", results.toString()).commit()

    /** A USB tester plugged in; each test's on its own port, as earlier tests' readers may still run. */
    private fun usbTester() = E200StandIn().also { DeviceRig.usbDevice("/dev/bus/usb/001/${++port}", 0x0483, "E200-0042", it) }

    @Test
    fun firstStartAsksForThePermissionsAndConnectsOnceTheyAreGiven() {
        val standIn = usbTester()
        MainScreen.prepare(licence, firstStart = true)
        val activity = MainScreen.launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MainScreen.permissions.toList(), request.requestedPermissions.toList())
        // The default is true here, so this passes only if first_start was actually written as
        // false.
        assertEquals(false, MainScreen.settings().getBoolean("first_start", true))

        shadowOf(app).grantPermissions(*MainScreen.permissions) // the user allows them all
        // The grant result is delivered by hand, with every requested permission marked granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The tester reports ready only after the permissions are in place.
        standIn.tester.ready()
        waitFor { MainActivity.binding.statusText.text == app.getString(R.string.connected) }
    }

    @Test
    fun sentechTesterPickedFromTheDrawersDeviceListIsConnected() {
        val tester = DeviceRig.bleDevice("00:11:22:33:44:55", "SENTECH-AL7", SentechBleStandIn())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        // The LE scanner will report this device, at RSSI -50.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(tester, null, -50, 0))
        MainScreen.prepare(licence)
        MainScreen.settings().edit().putString("tester_mac", "66:77:88:99:AA:BB").commit() // not this one
        val activity = MainScreen.launch()
        assertEquals(app.getString(R.string.connecting), MainActivity.binding.statusText.text)
        // the search at start finds no tester of that address in its 15 s
        waitFor(10_000) { MainActivity.binding.statusText.text == app.getString(R.string.disconnected) }

        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_connect_device, 0)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("SENTECH-AL7", list.adapter.getItem(0))
        // The click uses the adapter's own view for row 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitFor { MainActivity.binding.statusText.text == app.getString(R.string.connected) }
        assertTrue(activity.bleDevice is DingoDevice)
        // The name is saved under "dingo_device".
        assertEquals("SENTECH-AL7", MainScreen.settings().getString("dingo_device", null))
    }

    @Test
    fun cardHeldToTheTerminalsReaderIsShownAndHandedOn() {
        val reader = CardReaderStandIn()
        LineDevice.attach("/dev/ttyS2", reader)
        MainScreen.prepare(licence)
        MainScreen.launch()
        val cards = mutableListOf<String>()
        val observer = Observer<String> { cards += it }
        // The observer is removed at the end of the test, since observeForever is not tied to a
        // lifecycle.
        MainActivity.stateLiveData.observeForever(observer)

        // The expected numbers are the last four bytes read as one unsigned value in ten digits.
        // 0x00BC614E is 12345678, and 0x80BC614E is 2159829326, which is above Int.MAX_VALUE.
        reader.present(1, byteArrayOf(0x00, 0xBC.toByte(), 0x61, 0x4E))
        waitFor { "Номер карты: 0012345678" in MainScreen.texts(MainActivity.binding.snackBarLayout) }
        // Each card is followed by "", so the last two values must be the number and then the
        // empty string.
        waitFor { cards.takeLast(2) == listOf("0012345678", "") }
        // A type-7 card whose kept eight hex digits start with 8 or above
        reader.present(7, byteArrayOf(0x0A, 0x80.toByte(), 0xBC.toByte(), 0x61, 0x4E))
        waitFor { cards.takeLast(2) == listOf("2159829326", "") }
        MainActivity.stateLiveData.removeObserver(observer)
    }

    @Test
    fun timedMessageShownAfterAnotherStaysForItsWholeTime() {
        MainScreen.prepare(licence)
        MainScreen.launch()
        val shown = { text: String -> text in MainScreen.texts(MainActivity.binding.snackBarLayout) }
        MainActivity.snackBarManager.showMessage("Первое", android.R.drawable.ic_dialog_alert)
        MainActivity.snackBarManager.showTimedMessage("Второе", android.R.drawable.ic_dialog_alert, 4000L)
        waitFor { shown("Второе") }
        // Only 3000 of the 4000 ms pass here, so the message must still be shown.
        DeviceRig.pass(3000)
        assertTrue(shown("Второе"))
        waitFor { !shown("Второе") } // and then it goes
    }

    @Test
    fun skudResultChosenInTheResendDialogIsSentAndRemoved() {
        // event is itself an array holding one result, and store wraps it in the outer list.
        val event = JSONArray().put(JSONObject().put("card", "0012345678").put("result", 0.0))
        store("skud_results", JSONArray().put(event))
        MainScreen.prepare(licence)
        val activity = MainScreen.launch()
        // The lambda opens the resend dialog from the drawer, presses its negative button and
        // waits until the dialog has closed.
        val resendToSkud = {
            MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_resend, 0)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "Скуд"
            waitFor { !dialog.isShowing }
        }

        resendToSkud() // no SKUD address yet: nothing is sent, and the resend ends
        waitFor { !activity.isResendInProgress() }
        // The SKUD address is set only after the first attempt, so the second resend has somewhere
        // to send.
        MainScreen.settings().edit().putString("skud_uri", skud.address()).commit()
        resendToSkud()
        waitFor { stored("skud_results") == "[]" }
        // The server received exactly the stored event, and preferences no longer hold it.
        assertEquals(listOf(event.toString()), skud.events().map { it.toString() })
    }

    @Test
    fun savedLogIsWrittenUnderItsLogCode() {
        MainScreen.prepare(licence)
        MainScreen.launch()

        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_save_logs, 0)
        val log = sentReport("SavedLogs", "saved_log_")
        assertTrue(log, "Report requested by developer" in log)
    }

    @Test
    fun crashReportIsShownInCrashDialogAndItsCancelDiscardsIt() {
        MainScreen.prepare(licence)
        MainScreen.launch()

        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_save_logs, 0)
        val dialog = crashDialog()
        assertEquals(app.getString(R.string.crashDialogMessage), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val unapproved = app.getDir("ACRA-unapproved", 0)
        assertEquals(1, unapproved.list()!!.size)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { unapproved.list()!!.isEmpty() }
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
    }

    /** The dialog ACRA opens for a report (CrashDialog), shown as the app shows it. */
    private fun crashDialog(): AlertDialog {
        var intent: Intent? = null
        // Each call of nextStartedActivity removes one started intent, so earlier starts are
        // skipped until CrashDialog's intent turns up.
        waitFor { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == CrashDialog::class.java.name }
        // CrashDialog is built from that intent, so it opens the dialog for that report.
        Robolectric.buildActivity(CrashDialog::class.java, intent).setup()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The report sent from CrashDialog; ACRA's sending job, run as the job scheduler runs it; the text of the log it writes. */
    private fun sentReport(folder: String, prefix: String): String {
        crashDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        waitFor { scheduler.allPendingJobs.isNotEmpty() }
        // single() requires exactly one pending job: the send scheduled one job.
        val job = scheduler.allPendingJobs.single()
        // The job is run directly with parameters that carry its id and extras, which is how the
        // scheduler would start it.
        Robolectric.setupService(JobSenderService::class.java)
            .onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        val logs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/" + folder)
        waitFor { logs.walk().any { it.name.startsWith(prefix) } }
        // walk() includes the folder itself, so only the single file inside is read.
        return logs.walk().single { it.isFile }.readText()
    }

    @Test
    fun restartButtonConfirmedRestartsTheApp() {
        MainScreen.prepare(licence)
        MainScreen.launch()

        MainActivity.binding.restartAppBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowProcessPhoenix.rebirths == 1 }
    }

    @Test
    fun usbDeviceAttachedIsLoggedUnderItsCodeAndRestartsTheApp() {
        MainScreen.prepare(licence)
        MainScreen.launch()

        // A USB-attached broadcast makes the app restart; before that, it files a report that is
        // written as a usb_log_ file under UsbDebug.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        waitFor { ShadowProcessPhoenix.rebirths == 1 }
        // the report made before the restart is written under code 2, with the USB logs
        sentReport("UsbDebug", "usb_log_")
    }

    @Test
    fun telegramResultIsResentByTheLoopAndRemoved() {
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        // The stored result holds the send URL, caption, chat id and the photo as Base64.
        store("telegram_results", JSONArray().put(JSONObject()
            .put("url", telegram.botUrl("42:token") + "sendMediaGroup").put("caption", "*Тест* 0.00")
            .put("chat_id", "-1001").put("photos", JSONArray().put(Base64.encodeToString(photo, Base64.DEFAULT)))))
        MainScreen.prepare(licence)
        // With automatic resend on, the app sends the stored result without any user action.
        MainScreen.settings().edit().putBoolean("auto_telegram_resend", true).commit()
        MainScreen.launch()

        // Up to 10 s of real time is allowed for the resend loop to send the result and remove it.
        waitFor(10_000) { stored("telegram_results") == "[]" }
        val message = telegram.messages().single()
        assertEquals("-1001", message.chatId)
        assertEquals("*Тест* 0.00", message.text)
        // The photo bytes must come through the Base64 round trip unchanged.
        assertArrayEquals(photo, message.photo)
    }
}
