/*
 * Extends DeviceData, so every tester exposes the same LiveData and values next to these commands.
 * Only connect(device), disconnect, startTest and softReset must be implemented. The other
 * commands have empty default bodies, and startTest's enableLock defaults to false.
 */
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
    fun connect() {}

    fun disconnect()

    fun startTest(enableLock: Boolean = false)

    fun stopTest() {}

    fun reset() {}

    fun softReset()

    fun cancel() {}

    fun disableTester() {}

    /** Asks the blocker for its block times (the blocker screen in lock mode). */
    fun requestBlockTime() {}

    /** Asks the blocker for its state (the blocker screen when it opens, the home screen's watch). */
    fun requestBlockerState() {}

    fun requestTesterName() {}

    fun requestRecords() {}

    suspend fun syncTime(time: LocalDateTime) {}
}
