package app.bluetooth

import app.bluetooth.DeviceRig.waitFor
import app.core.ConnectionState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.devices.LineDevice
import standin.devices.TonometerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SerialTonometerTest {
    private val standIn = TonometerStandIn()
    private val messages = CopyOnWriteArrayList<String>()

    @After
    fun detach() = LineDevice.detach("/dev/ttyS9")

    /** Opens the tonometer, polls it and starts a measurement, as the med screens do. */
    private fun measure(systolic: Int, diastolic: Int, pulse: Int): SerialTonometer {
        LineDevice.attach("/dev/ttyS9", standIn)
        val tonometer = SerialTonometer(DeviceRig.context)
        tonometer.messages.observeForever { messages.add(it) }
        tonometer.open()
        tonometer.sendCondition()
        waitFor { tonometer.connectionState.value == ConnectionState.Connected }
        tonometer.sendStart()
        waitFor { "BM" in messages }
        standIn.measure(systolic, diastolic, pulse)
        waitFor { "RB" in messages }
        return tonometer
    }

    @Test
    fun measurementGivesBloodPressureAndPulse() {
        val tonometer = measure(128, 84, 71)
        assertEquals("128/84", tonometer.bloodPressure)
        assertEquals("71", tonometer.pulse)
    }

    @Test
    fun resultSplitAcrossReadsIsJoined() {
        standIn.chunk = 20
        val tonometer = measure(135, 90, 64)
        assertEquals("135/90", tonometer.bloodPressure)
        assertEquals("64", tonometer.pulse)
    }
}
