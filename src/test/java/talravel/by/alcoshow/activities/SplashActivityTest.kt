/*
 * Robolectric tests of SplashActivity's start paths: the update warning, an employee whose face
 * template file is missing, the exit PIN dialog, a terminal refused by the licence server, and a
 * sync of employees and faces from a SKUD server. Each test sets up through MainScreen.prepare and
 * checks the screen SplashActivity goes to by the intent it starts. newProcess runs before each
 * test, and stop tears down MainScreen, the licence server and the stored employees after it,
 * because the employee database outlives a single test.
 */
package talravel.by.alcoshow.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Process
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.bluetooth.DeviceRig.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemProperties
import res.R
import standin.server.LicenceServer
import standin.server.SkudServer
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig
import talravel.by.alcoshow.activities.MainScreen.app
import viewmodels.EmployerViewModel

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a licence server of its own.
     */
    private val licence = LicenceServer(0, true).start()

    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() {
        // isTerminalMode is reached through the class, so a value set by the terminal test would
        // otherwise reach every later test.
        SplashActivity.isTerminalMode = false
        MainScreen.finish()
        licence.stop()
        // the employees database stays open for the JVM: no employee of this test reaches the next
        runBlocking { EmployerViewModel(app).deleteAll().join() }
    }

    @Test
    fun updateWarningWaitsForContinueAndIsNotShownAgain() {
        MainScreen.prepare(licence)
        // need_alert 1 makes the warning show; after Continue the test expects 2, which marks it
        // as shown.
        MainScreen.settings().edit().putInt("need_alert", 1).commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Продолжить"
        var next: Intent? = null
        // Same poll as MainScreen.next, with a 15 s limit.
        waitFor(15_000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(2, MainScreen.settings().getInt("need_alert", 0))
    }

    @Test
    fun startGoesOnToMainWhenAFacesTemplateFileIsMissing() {
        val employers = EmployerViewModel(app)
        // The employee has a face UUID, but no template file is written for service number 103, so
        // the start must reach MainActivity without one.
        runBlocking { employers.insert(Employer("Сидоров С.С.", "103", null, "uuid-103", true, false, 3)).join() }
        MainScreen.prepare(licence)
        assertEquals(MainActivity::class.java.name, MainScreen.handover().component!!.className)
    }

    @Test
    fun exitPinDialogOnTheLogoEndsTheAppOnlyWithTheRightPin() {
        MainScreen.prepare(licence)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A long press on the logo opens the exit PIN dialog.
        splash.findViewById<View>(R.id.photo_image).performLongClick()
        val pinDialog = ShadowDialog.getLatestDialog()
        val pin = pinDialog.findViewById<EditText>(R.id.pin_code_et)

        // There is no confirm button: the dialog checks the text as it changes, so a wrong PIN
        // shows the error text and leaves the process running.
        pin.setText("1234")
        assertEquals(View.VISIBLE, pinDialog.findViewById<View>(R.id.error_text).visibility)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        pin.setText("1111") // the PIN code setting's default
        // ShadowProcess records the kill instead of ending the JVM, so the test can assert it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun terminalNotActivatedByTheLicenceServerEndsOnTheRefusalScreen() {
        MainScreen.prepare(licence)
        SplashActivity.isTerminalMode = true // the terminal flavour
        ShadowSystemProperties.override("ro.build.description", "standin-user 15 board") // the board's build
        MainScreen.settings().edit().putString("board_serial", "TERM-0001").commit()

        val next = MainScreen.handover()
        assertEquals(SNActivity::class.java.name, next.component!!.className)
        // single fails unless exactly one check_mac request came in; its JSON body carries the
        // board serial under mac_address.
        val check = licence.requests().single { it.path == "/check_mac/" }
        assertEquals("TERM-0001", JSONObject(check.text()).getString("mac_address"))
        // The refusal leaves terminal_number unset.
        assertEquals("", MainScreen.settings().getString("terminal_number", ""))

        val screen = Robolectric.buildActivity(SNActivity::class.java, next).setup().get()
        // Blank texts from empty TextViews are dropped, which leaves the serial line alone.
        assertEquals(listOf("SN: TERM-0001"), MainScreen.texts(screen.window.decorView).filter { it.isNotBlank() })
    }

    @Test
    fun startGoesOnToMainWhichSyncsTheEmployeesAndTheirFacesFromTheSkudServer() {
        // A 64 × 64 bitmap in a flat colour with a black band 25 × 7 pixels wide (x 20..44, y
        // 24..30); it is encoded as JPEG below and sent as the first employee's photo.
        val face = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(200, 160, 130))
            for (x in 20..44) for (y in 24..30) setPixel(x, y, Color.BLACK)
        }
        val jpeg = ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The assertions below tie the server's short keys to the stored fields: tn to
        // serviceNumber, c to cardId, f to name, and l to the Base64 photo. The second record has
        // an empty photo, so only 101 should get a face.
        val employees = JSONArray()
            .put(JSONObject().put("i", 1).put("tn", "101").put("c", "0012345678").put("f", "Иванов И.И.")
                .put("p", "").put("d", "").put("ta", 1).put("tt", 0).put("l", Base64.encodeToString(jpeg, Base64.DEFAULT)))
            .put(JSONObject().put("i", 2).put("tn", "102").put("c", "0087654321").put("f", "Петров П.П.")
                .put("p", "").put("d", "").put("ta", 1).put("tt", 1).put("l", ""))
        val skud = SkudServer(0, File.createTempFile("employees", ".json").apply { writeText(employees.toString()) }, true)
            .start() as SkudServer
        MainScreen.prepare(licence)
        // api_switch and auto_sync turn on the sync that MainActivity runs once it is launched.
        MainScreen.settings().edit().putBoolean("api_switch", true).putBoolean("auto_sync", true)
            .putString("api_uri", skud.address()).commit()

        val next = MainScreen.handover()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = MainScreen.launch(next)
        val model = ViewModelProvider(main)[EmployerViewModel::class.java]
        // The sync runs in the background, so the test polls the view model's LiveData until both
        // records are in.
        waitFor(20_000) { model.employers.value?.size == 2 }
        val stored = model.employers.value!!.associateBy { it.serviceNumber }
        assertEquals("Иванов И.И.", stored.getValue("101").name)
        assertEquals("0087654321", stored.getValue("102").cardId)
        assertNotNull(stored.getValue("101").faceUuid)
        // The enrolled template is stored as fsdk/faces/<service number>.bin under the app's data
        // directory.
        assertTrue(File(app.applicationInfo.dataDir, "fsdk/faces/101.bin").exists())
        skud.stop()
    }
}
