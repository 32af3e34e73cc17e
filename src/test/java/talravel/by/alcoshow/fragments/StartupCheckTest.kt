/*
 * Checks the startup screen. With radios on and no tester, the app is still on nav_home after a
 * second; once a tester advertises over Bluetooth, the app moves to the main screen.
 */
package talravel.by.alcoshow.fragments

import app.bluetooth.DeviceRig
import app.bluetooth.DingoDevice
import app.bluetooth.DeviceRig.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import standin.devices.SentechBleStandIn
import talravel.by.alcoshow.fragments.FlowRig.destination

@RunWith(RobolectricTestRunner::class)
class StartupCheckTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    @After
    fun stop() = FlowRig.stop()

    @Test
    fun startupCheckMovesOnOnceTheTesterConnects() {
        FlowRig.radiosOn()
        FlowRig.start()
        DeviceRig.pass(1000)
        // Permissions, Bluetooth and location are ready; the screen waits for the tester.
        assertEquals(R.id.nav_home, destination)

        FlowRig.advertise(DeviceRig.bleDevice("00:11:22:33:44:55", "SENTECH-AL7", SentechBleStandIn()))
        waitFor(15000) { destination == R.id.nav_main }
        // The device the activity holds after the connection is a DingoDevice.
        assertTrue(FlowRig.activity.bleDevice is DingoDevice)
    }
}
