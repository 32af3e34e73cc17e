package app.bluetooth

import android.bluetooth.BluetoothDevice
import java.time.LocalDateTime

/**
 * A tester the app drives: the BLE alcohol tester, the BLE blocker, the BLE and USB Dingo testers.
 * Members that a kind of tester lacks do nothing. BleDevice is the same type.
 */
interface Device : DeviceData {
    fun connect(device: BluetoothDevice)

    /** Opens a wired tester. */
    fun connect() = clearResults()

    fun clearResults() {}

    fun disconnect()

    fun startTest(enableLock: Boolean = false)

    fun start() = startTest()

    fun stopTest() {}

    fun stop() = stopTest()

    fun reset() {}

    fun softReset()

    fun cancel() {}

    /** The blocker screen asks for the blocker's state when it opens. */
    fun finish() = requestBlockerState()

    /** The blocker screen in lock mode asks for the block times. */
    fun prepare() = requestBlockTime()

    fun isReady(): Boolean = ignitionState

    fun disableTester() {}

    fun requestBlockTime() {}

    fun requestBlockerState() {}

    fun requestTesterName() {}

    fun requestRecords() {}

    suspend fun syncTime(time: LocalDateTime) {}
}
