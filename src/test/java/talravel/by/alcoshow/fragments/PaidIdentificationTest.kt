package talravel.by.alcoshow.fragments

import android.view.View
import android.widget.EditText
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import standin.devices.BlockerStandIn
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel

@RunWith(RobolectricTestRunner::class)
class PaidIdentificationTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() = FlowRig.stop()

    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)

    /** Card and face identification are paid functions; the licence server refuses them. */
    @Test
    fun cardLoginAndFaceRecognitionAreRefusedWhileTheLicenceServerRefuses() {
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        // The blocker reports that a test is due: the app opens the identification screen.
        val blocker = BlockerStandIn(address, "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true, "recognition_switch" to true, "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        val screen = FlowRig.fragment<AuthFragment>().requireView()
        DeviceRig.pass(500)

        // Recognition is switched on but not offered: the screen shows neither recognition nor card login.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recognitionLayout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cardAuthCard).visibility)
        // A card typed in by the reader finds the employee, and the login is refused.
        screen.findViewById<EditText>(R.id.cardIdReader).setText("0012345678")
        waitFor(15000) { FlowRig.texts().contains(FlowRig.app.getString(R.string.function_not_paid)) }
        assertEquals(R.id.nav_identification, destination)
    }
}
