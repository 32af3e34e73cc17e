/*
 * Connects DingoDevice to a bonded BLE device built by DeviceRig and checks that a blow on the
 * SentechBleStandIn reaches the tester as its weight. Each step waits on a LiveData state, so
 * connect, startTest and blow follow the device's own progress rather than fixed delays.
 */
package app.bluetooth

import app.bluetooth.DeviceRig.waitFor
import app.core.CaptureState
import app.core.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.SentechBleStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DingoDeviceTest {
    @Test
    fun bleSentechBreathResultReachesTheTester() {
        val standIn = SentechBleStandIn()
        val bluetoothDevice = DeviceRig.bleDevice("00:11:22:33:44:55", "SENTECH-AL7", standIn)
        val tester = DingoDevice(DeviceRig.context)
        // The name must match one of the tester's prefixes, so a change to the prefix list fails
        // here before any connection is attempted.
        assertTrue(tester.namePrefixes.any { bluetoothDevice.name.startsWith(it) })

        tester.connect(bluetoothDevice)
        waitFor { tester.state.value == ConnectionState.Connected }
        tester.startTest()
        waitFor { tester.testState.value == CaptureState.Blow }
        // The blow comes only once the state is Blow, after startTest has reached the device.
        standIn.tester.blow(0.21)
        waitFor { tester.testState.value == CaptureState.Result }
        // With a tolerance of 1e-9, the value 0.21 must come through without rounding.
        assertEquals(0.21, tester.weight.value!!, 1e-9)
    }
}
