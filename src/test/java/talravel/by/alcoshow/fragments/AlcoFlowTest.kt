package talravel.by.alcoshow.fragments

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import app.core.CaptureState
import app.core.ConnectionState
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.BlockerStandIn
import standin.devices.E200StandIn
import standin.devices.LineDevice
import talravel.by.alcoshow.activities.MainActivity
import standin.server.TelegramServer
import talravel.by.alcoshow.fragments.FlowRig.activity
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class AlcoFlowTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    /**
     * Bus path of the USB tester; detach unplugs it after every test.
     */
    private val usb = "/dev/bus/usb/001/002"

    @After
    fun detach() {
        // Stops the app and the licence server and clears the paid functions before the USB device
        // is unplugged.
        FlowRig.stop()
        LineDevice.detach(usb)
    }

    @Test
    fun breathTestGoesFromBlowToResultWithTheResultStored() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        // "exit" as the direction is expected to come back as dir 0 in the stored event below.
        FlowRig.settings("skud_uri" to "127.0.0.1:8443", "skud_dir" to "exit")
        FlowRig.start()
        tester.tester.ready()
        // Waits for the home screen and a Connected tester together, because either can come
        // first.
        waitFor(15000) { destination == R.id.nav_main && activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }
        assertEquals(View.GONE, MainActivity.binding.searchDeviceButton.visibility)
        assertEquals("SN: E200-0042", activity.bleDevice!!.serialNumber.value)

        // Tapping connect on the home screen starts the test; on the alcohol screen the menu
        // button is INVISIBLE, so it is hidden but still keeps its space.
        FlowRig.fragment<NewHomeFragment>().binding.connectButton.performClick()
        waitFor(15000) { destination == R.id.nav_alco }
        assertEquals(View.INVISIBLE, MainActivity.binding.menuButton.visibility)
        FlowRig.fragment<AlcoFragment>()
        DeviceRig.pass(1000) // the screens' transition ends before the employee blows
        tester.tester.blow(0.32)
        // An empty value text means no result yet, and any text ends the wait.
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        // Lets the app finish what follows the shown value before the stored results are read.
        DeviceRig.pass(500)

        // Results sit in the "skud_results" preferences as a JSON array of arrays under "results",
        // with "[]" when absent; exactly one entry must exist, and its first object carries the
        // blown value.
        val stored = JSONArray(activity.getSharedPreferences("skud_results", Context.MODE_PRIVATE).getString("results", "[]"))
        assertEquals(1, stored.length())
        val event = stored.getJSONArray(0).getJSONObject(0)
        assertEquals(0.32, event.getDouble("result"), 1e-9)
        assertEquals(0, event.getInt("dir"))
    }

    /** The blocker asks for a test; the one started on the identification screen runs on the blocker and unlocks the engine. */
    @Test
    fun blockerTestStartedFromTheIdentificationScreenUnlocksTheEngine() {
        // The flags are preset to 0x10000400 before the blocker is advertised.
        val blocker = BlockerStandIn(byteArrayOf(0x21, 0x43, 0x65, 0x07, 0, 0), "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true)
        FlowRig.start()
        // Advertising comes after start, because advertise first waits for the app's scan callback
        // to be registered.
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        // The start button can exist before it is visible, hence the wait on isShown before
        // clicking.
        val start = FlowRig.fragment<AuthFragment>().requireView().findViewById<Button>(R.id.cameraActionButton)
        waitFor(15000) { start.isShown }

        start.performClick()
        waitFor(15000) { destination == R.id.nav_alco }
        DeviceRig.pass(1000)
        // The breath goes to the blocker, since no USB tester is attached in this test.
        blocker.blow(0.12)
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        // The expected text uses String.format in the JVM's default locale, so 0.12 gives "0.12
        // ‰", or a comma where the locale uses one.
        assertEquals(String.format("%.2f ‰", 0.12), FlowRig.fragment<AlcoFragment>().binding.valueText.text.toString())

        // After the reset time the app is back on the blocker screen, which shows the drive window the test opened.
        waitFor(30000) { destination == R.id.blockerFragment }
        val screen = FlowRig.fragment<BlockerFragment>().requireView()
        // The wait ends only on this exact subtitle text.
        waitFor(15000) { screen.findViewById<TextView>(R.id.progressItemSubtitleView).text.toString() == "Можете заводить двигатель" }
    }

    /** Auto-start, paid for (set by the test after each answer of the licence check): no tap starts the test. */
    @Test
    fun autoStartStartsTheTestOnTheHomeScreenOnceTheTesterIsConnected() {
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        // The setting alone is not enough: paidAfterEachAnswer below also turns the paid function
        // on.
        FlowRig.settings("auto_start_switch" to true)
        FlowRig.start()
        // Called after start, because its observer reads the licence server that start creates.
        FlowRig.paidAfterEachAnswer("autoStart")
        tester.tester.ready()
        // No tap is made: reaching the alcohol screen is the only trigger checked.
        waitFor(15000) { destination == R.id.nav_alco }
        // Blow as the capture state means the test is already waiting for the breath.
        assertEquals(CaptureState.Blow, activity.bleViewModel.device.value?.testState?.value)
    }

    /** Sending to Telegram, paid for (set by the test after each answer of the licence check): the result reaches the chat. */
    @Test
    fun finishedTestsResultReachesTheTelegramChat() {
        // Built with port 0 and reached only through botUrl, so the test never names a fixed port.
        val telegram = TelegramServer(0).start() as TelegramServer
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        // The chat id "42" must come back on the message the server receives.
        FlowRig.settings("telegram_switch" to true, "telegram_chat_id" to "42", "telegram_url" to telegram.botUrl("42:token"))
        FlowRig.start()
        FlowRig.paidAfterEachAnswer("telegram")
        tester.tester.ready()
        waitFor(15000) { destination == R.id.nav_main && activity.bleViewModel.device.value?.state?.value == ConnectionState.Connected }
        // Waits until the licence answer has been followed by the paid flags, so sending is on
        // before the test starts.
        FlowRig.testerCheckAnswered()

        FlowRig.fragment<NewHomeFragment>().binding.connectButton.performClick()
        waitFor(15000) { destination == R.id.nav_alco }
        DeviceRig.pass(1000)
        tester.tester.blow(0.32)
        waitFor(15000) { telegram.messages().isNotEmpty() }
        val message = telegram.messages().single()
        assertEquals("42", message.chatId)
        // Only the first two lines are checked: "---", then the value formatted as on screen, e.g.
        // "0.32 ‰".
        assertEquals(listOf("---", String.format("%.2f ‰", 0.32)), message.text.lines().take(2))
        telegram.stop()
    }
}
