/*
 * Robolectric tests of the jobs the app runs only in terminal mode, each started through
 * TerminalRig: the board lamp after a breath test, the scheduled reboot, hiding the system bars,
 * setting the board clock from the server, enrolling faces again after a restart, and a USB
 * thermometer ahead of the breath test. USB devices are attached at fixed paths through DeviceRig
 * with ShadowUsbLine. The board's outputs are read back from light files and from the board
 * preferences. After each test the rig is stopped, both paths are detached and the employees are
 * deleted.
 */
package talravel.by.alcoshow.activities

import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.core.ConnectionState
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.E200StandIn
import standin.devices.LineDevice
import standin.devices.ThermometerStandIn
import standin.server.SkudServer
import talravel.by.alcoshow.activities.MainScreen.app
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.data.EmployersDatabase
import talravel.by.alcoshow.fragments.AlcoFragment
import talravel.by.alcoshow.fragments.FlowRig
import talravel.by.alcoshow.fragments.FlowRig.destination
import talravel.by.alcoshow.fragments.NewHomeFragment
import talravel.by.alcoshow.fragments.ThermometerFragment
import talravel.by.alcoshow.fragments.face
import viewmodels.EmployerViewModel

/** The terminal's own jobs, behind its activation (TerminalRig). */
@RunWith(RobolectricTestRunner::class)
// Instrumented, SplashActivity's System.loadLibrary of the vendor SDK's native part is a no-op.
@Config(instrumentedPackages = ["talravel.by.alcoshow.activities"], shadows = [ShadowUsbLine::class])
class TerminalJobsTest {
    // Paths of their own: a read loop left from an earlier test reads the line it opened.
    private val testerPath = "/dev/bus/usb/004/002"
    /**
     * Distinct from testerPath, so the thermometer and the tester never share a line.
     */
    private val thermometerPath = "/dev/bus/usb/004/003"

    @After
    fun stop() {
        TerminalRig.stop()
        LineDevice.detach(testerPath)
        LineDevice.detach(thermometerPath)
        runBlocking { EmployerViewModel(app).deleteAll().join() } // none reaches the next test
    }

    /** White, green and red, as the board's light nodes hold them. */
    private fun lamp() = listOf("white_led", "green_led", "red_led").map { File(app.filesDir, "board/$it").readText() }

    @Test
    fun passedTestLightsTheLampGreenAndFailedOneRed() {
        val tester = E200StandIn()
        // Attached before TerminalRig.start, so the tester is already on the bus when the app
        // starts.
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        TerminalRig.start()
        tester.tester.ready()
        // The start button is used only once the main screen shows and the tester is connected.
        waitFor(15000) { destination == R.id.nav_main && FlowRig.activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }

        // Each pair is a breath value and the lamp expected after it, in white, green, red order:
        // 0.05 expects green only and 0.32 expects red only.
        for ((breath, light) in listOf(0.05 to listOf("0", "1", "0"), 0.32 to listOf("0", "0", "1"))) {
            FlowRig.fragment<NewHomeFragment>().binding.connectButton.performClick()
            waitFor(15000) { destination == R.id.nav_alco }
            // Lets 1 s pass on the device clock before the blow.
            DeviceRig.pass(1000)
            tester.tester.blow(breath)
            waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
            assertEquals(light, lamp())
            DeviceRig.pass(11000) // the reset time
            // After the reset the app returns to the main screen, ready for the next pair.
            waitFor(15000) { destination == R.id.nav_main }
            Thread.sleep(300) // the tester's soft reset drops a start for 200 ms
        }
    }

    @Test
    fun restartDayAndTimeReachedRebootsTheBoard() {
        val today = LocalDate.now()
        // Today's ISO day number (Monday is 1) is the only restart day and midnight is the time,
        // so the restart time has already passed whenever the test runs.
        TerminalRig.start("restart_days" to "${today.dayOfWeek.value}", "restart_time" to "00:00")
        // The board's record counts reboots, and exactly one is expected.
        waitFor(15000) { TerminalRig.board().getInt("reboot_count", 0) == 1 }
        // last_restart holds the date in LocalDate.toString form.
        assertEquals(today.toString(), MainScreen.settings().getString("last_restart", ""))
    }

    @Test
    fun systemBarsAreHiddenWithTheSettingOnAndShownWithItOff() {
        TerminalRig.start("hide_status_bars_switch" to true)
        val bars = { listOf("status_bar_visible", "navigation_bar_visible", "immersive").map { TerminalRig.board().getBoolean(it, false) } }
        // With the setting on, both bars are hidden and immersive mode is on.
        assertEquals(listOf(false, false, true), bars())

        FlowRig.settings("hide_status_bars_switch" to false)
        TerminalRig.main() // the next start (a terminal starts again through SplashActivity's hand-over)
        // The new MainActivity reads the setting again at its start and brings both bars back.
        assertEquals(listOf(true, true, false), bars())
    }

    @Test
    fun boardClockIsSetToTheServersTime() {
        // The server serves an empty employee list, because only its clock matters here.
        val server = SkudServer(0, File(app.cacheDir, "none.json").apply { writeText("[]") }, true).apply { start() }
        TerminalRig.start("api_switch" to true, "api_uri" to server.address(), "auto_sync_time" to true)
        waitFor(20000) { TerminalRig.board().getString("system_time", null) != null }
        // system_time is stored in ISO LocalDateTime form; a value within 30 s of now, either way,
        // counts as the server's time.
        val set = LocalDateTime.parse(TerminalRig.board().getString("system_time", null))
        assertTrue(Duration.between(set, LocalDateTime.now()).abs().seconds < 30)
        assertTrue(server.requests().any { it.method == "GET" && it.path == "/" })
        server.stop()
    }

    /** A terminal restarted as MainActivity stops (its face blocks disposed) builds them again: the next sync enrols a photo's face. */
    @Test
    fun terminalRestartedAfterMainActivityStopsEnrolsTheFaceOfASyncedPhoto() {
        val skud = SkudServer(0, File(app.cacheDir, "none.json").apply { writeText("[]") }, true).apply { start() }
        TerminalRig.start("skud_uri" to skud.address(), "auto_sync" to true, "recognition_switch" to true)
        FlowRig.paidAfterEachAnswer("recognition") // face identification, paid for
        // The restart goes through MainActivity's stop, which disposes the face blocks and starts
        // SplashActivity again.
        TerminalRig.restart()

        val photo = ByteArrayOutputStream().also { face(3).compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // This record is added only after the restart, so its face can only be enrolled by the
        // rebuilt face blocks.
        skud.put(JSONObject().put("i", 5).put("tn", "105").put("c", "0012345605").put("f", "Sidorov").put("p", "").put("d", "")
            .put("ta", 1).put("tt", 0).put("l", Base64.encodeToString(photo, Base64.DEFAULT)))
        val employers = EmployersDatabase.getDatabase(app).employerDao()
        // The DAO call blocks, so it runs on the IO dispatcher; a non-null faceUuid shows that the
        // photo was enrolled.
        waitFor(30000) { runBlocking(Dispatchers.IO) { employers.getEmployerByCardId("0012345605") }?.faceUuid != null }
        FlowRig.settings("auto_sync" to false) // both starts' sync loops end before the server does: none reaches a later test
        skud.stop()
    }

    @Test
    fun usbThermometerReadingIsShownThenTheBreathTest() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(testerPath, 0x0483, "E200-0042", tester)
        val thermometer = ThermometerStandIn()
        DeviceRig.usbDevice(thermometerPath, 6790, "CH340", thermometer)
        // The limit is 35 °C, and the 36.6 reading used below is above it.
        TerminalRig.start("temperature_limit" to 35f, "change_mode_switch" to true)
        runBlocking { EmployerViewModel(app).insert(Employer("Ivanov", "101", "0012345678", null, true, true, 7)).join() }
        FlowRig.paidAfterEachAnswer("cardAuth") // card identification, paid for
        tester.tester.ready()
        // With card identification paid for, the main screen shows the card view once the tester
        // is ready.
        waitFor(15000) { destination == R.id.nav_main && FlowRig.fragment<NewHomeFragment>().binding.cardAuthView.isShown }
        FlowRig.testerCheckAnswered()

        // An employee who needs a temperature check goes from the card to the thermometer.
        FlowRig.fragment<NewHomeFragment>().binding.cardIdReader.setText("0012345678")
        // Entering the card goes straight to the thermometer screen, so its view is taken at once.
        val screen = FlowRig.fragment<ThermometerFragment>().requireView()
        thermometer.measure(36.6)
        // The reading shows with one decimal and a degree sign: 36.6 becomes "36.6°C". After it
        // the flow goes on to the breath test.
        waitFor(15000) { screen.findViewById<TextView>(R.id.cameraProgressTextView).text.toString() == "36.6\u00B0C" }
        waitFor(15000) { destination == R.id.nav_alco }
    }
}
