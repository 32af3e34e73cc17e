/*
 * Walks the settings behind the PIN from end to end. A SKUD server with one employee and a card
 * reader on a serial line are set up. API mode, card mode and the blocker are switched on, and the
 * test checks that the employee syncs and a presented card raises an event with id 7. The settings
 * are then reopened to read the values back, API mode is turned off and the PIN changed. After
 * that the blocker's test request offers card login, and the new PIN opens the settings. stop
 * detaches the reader and stops the server.
 */
package talravel.by.alcoshow.fragments

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import standin.devices.BlockerStandIn
import standin.devices.CardReaderStandIn
import standin.devices.LineDevice
import standin.server.SkudServer
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TerminalSettingsTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    /**
     * The card reader is attached to /dev/ttyS2 during the test and detached from that path after
     * it.
     */
    private val reader = CardReaderStandIn()
    private lateinit var server: SkudServer

    @After
    fun stop() {
        FlowRig.stop()
        LineDevice.detach("/dev/ttyS2")
        server.stop()
    }

    private fun <T : View> view(id: Int): T = FlowRig.fragment<TerminalSettingsFragment>().requireView().findViewById(id)

    /**
     * Types into pinInput of the fragment FlowRig.fragment returns, so the one helper serves both
     * the PIN screen and the PIN change screen.
     */
    private fun enterPin(pin: String) = FlowRig.fragment<Fragment>().requireView()
        .findViewById<EditText>(R.id.pinInput).setText(pin)

    /**
     * Opens the PIN screen through the drawer and waits for the terminal settings; a wrong PIN
     * would end in a 15 s timeout there.
     */
    private fun openSettings(pin: String) {
        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_settings_item, 0)
        waitFor(15000) { destination == R.id.nav_settings }
        enterPin(pin)
        waitFor(15000) { destination == R.id.terminalSettingsFragment }
    }

    @Test
    fun settingsSetBehindThePinDriveTheAppAndReadBackWithTheNewPin() {
        // One employee, written in the server's short keys as they stand. i 7 is the id the raised
        // event must carry, and c is the card the sync must deliver.
        val employee = JSONObject().put("i", 7).put("tn", "101").put("c", "0012345678").put("f", "Ivanov")
            .put("p", "").put("d", "").put("ta", 1).put("tt", 0).put("l", "")
        val employees = File(FlowRig.app.cacheDir, "employees.json").apply { writeText(JSONArray().put(employee).toString()) }
        server = SkudServer(0, employees, true).apply { start() }
        LineDevice.attach("/dev/ttyS2", reader)
        FlowRig.start() // Bluetooth and location off: no device search yet
        FlowRig.paidAfterEachAnswer("cardAuth") // card identification, paid for

        // The SKUD and API address, API mode with auto-sync, card mode and the blocker; the language sheet opens.
        openSettings("1111")
        assertFalse(view<View>(R.id.videoRecordSwitch).isEnabled) // not paid
        // inputEditText4 holds the SKUD address and apiUriEditText the API address; both point at
        // the same server.
        view<EditText>(R.id.inputEditText4).setText(server.address())
        view<EditText>(R.id.apiUriEditText).setText(server.address())
        // Each click toggles a switch from its starting state; the reopened screen later finds all
        // four checked.
        for (id in listOf(R.id.apiSwitch, R.id.materialSwitch2, R.id.changeModeSwitch, R.id.blockerSwitch)) view<View>(id).performClick()
        // This row opens the LanguageSheet, which is dismissed once added, before the drawer leads
        // back home.
        view<View>(R.id.linearLayout13).performClick()
        val sheets = FlowRig.activity.supportFragmentManager
        waitFor(15000) { sheets.findFragmentByTag("LanguageSheet")?.isAdded == true }
        (sheets.findFragmentByTag("LanguageSheet") as DialogFragment).dismiss()
        MainActivity.binding.navView.menu.performIdentifierAction(R.id.nav_main, 0)

        // API mode: the employees come from the SKUD server and a card's event goes to it.
        waitFor(15000) { destination == R.id.nav_api_home }
        val employers = ViewModelProvider(FlowRig.activity)[EmployerViewModel::class.java].employers
        // The sync gets 30 s, twice the other waits.
        waitFor(30000) { employers.value?.any { it.cardId == "0012345678" } == true }
        // The reader presents a card given as bytes. The event that follows carries the synced
        // employee's id.
        reader.present(1, byteArrayOf(0x00, 0xBC.toByte(), 0x61, 0x4E))
        waitFor(15000) { server.raisedEvents().isNotEmpty() }
        assertEquals(7, server.raisedEvents()[0].getLong("id"))

        // Reopened, the settings show what was set; API mode goes off and the PIN changes.
        openSettings("1111")
        assertEquals(server.address(), view<EditText>(R.id.inputEditText4).text.toString())
        assertEquals(server.address(), view<EditText>(R.id.apiUriEditText).text.toString())
        for (id in listOf(R.id.apiSwitch, R.id.materialSwitch2, R.id.changeModeSwitch, R.id.blockerSwitch)) {
            assertTrue(view<CompoundButton>(id).isChecked)
        }
        view<View>(R.id.apiSwitch).performClick()
        // Radios go on before the PIN change, so the blocker that advertises afterwards can be
        // found.
        FlowRig.radiosOn()
        view<View>(R.id.appCompatButton5).performClick()
        waitFor(15000) { destination == R.id.pinCodeChangeFragment }
        // The new PIN is entered twice on the change screen, after which the app goes to the start
        // screen that waits for the blocker.
        enterPin("2468")
        enterPin("2468")

        // The start screen waits for the blocker; the blocker asks for a test and the card login is offered.
        waitFor(15000) { destination == R.id.nav_home && FlowRig.texts().contains(FlowRig.app.getString(R.string.tester_title_blocker)) }
        val blocker = BlockerStandIn(byteArrayOf(0x21, 0x43, 0x65, 0x07, 0, 0), "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        // Card login is offered on the identification screen because cardAuth is still paid.
        waitFor(15000) { FlowRig.fragment<AuthFragment>().requireView().findViewById<View>(R.id.cardAuthCard).visibility == View.VISIBLE }

        // The new PIN opens the settings, with API mode off.
        openSettings("2468")
        // API mode is the only switch turned off in the second visit, and the reopened screen
        // shows it unchecked.
        assertFalse(view<CompoundButton>(R.id.apiSwitch).isChecked)
    }
}
