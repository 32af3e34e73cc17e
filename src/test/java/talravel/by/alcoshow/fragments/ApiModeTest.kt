package talravel.by.alcoshow.fragments

import app.bluetooth.DeviceRig.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import standin.devices.CardReaderStandIn
import standin.devices.LineDevice
import standin.server.SkudServer
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiModeTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    private val reader = CardReaderStandIn()
    private lateinit var server: SkudServer

    @After
    fun stop() {
        FlowRig.stop()
        LineDevice.detach("/dev/ttyS2")
        server.stop()
    }

    @Test
    fun cardEventReachesTheServerWithTheDirection() {
        // The server starts with an empty employee list, so the event's data can only come from
        // the app's own database row.
        val employees = File(FlowRig.app.cacheDir, "employees.json").apply { writeText("[]") }
        server = SkudServer(0, employees, true).apply { start() }
        // join waits until the row with id 7 is written, before the app starts.
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        LineDevice.attach("/dev/ttyS2", reader)
        // "exit" as the direction must arrive as dir 0.
        FlowRig.settings("api_switch" to true, "api_uri" to server.address(), "skud_dir" to "exit")
        FlowRig.start()
        waitFor(15000) { destination == R.id.nav_api_home }
        assertEquals("Режим идентификации", MainActivity.binding.statusText.text)

        reader.present(1, byteArrayOf(0x00, 0xBC.toByte(), 0x61, 0x4E))
        waitFor(15000) { server.raisedEvents().isNotEmpty() }

        val event = server.raisedEvents()[0]
        assertEquals("card", event.getString("event"))
        // 7 is the id given to the inserted Employer, found through its card number.
        assertEquals(7, event.getLong("id"))
        assertEquals("0012345678", event.getString("card"))
        assertEquals(0, event.getInt("dir"))
    }
}
