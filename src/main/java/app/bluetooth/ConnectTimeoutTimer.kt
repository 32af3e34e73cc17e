package app.bluetooth

import android.os.CountDownTimer
import app.core.ConnectionState
import app.core.SnackbarHelper
import app.res.DrawableRes

// Disconnects and reports an error if no connection is established within three seconds.
internal class ConnectTimeoutTimer(
    private val client: AlcoTesterBleClient,
    private val snackbar: SnackbarHelper
) : CountDownTimer(3_000L, 1_000L) {
    /**
     * Runs only if onTick never saw Connected; a link that connected after the last tick is kept.
     * The error message is shown even when commandGatt is null.
     */
    override fun onFinish() {
        if (client.state.value == ConnectionState.Connected) return
        client.hasBluetoothPermission()
        client.commandGatt?.disconnect()
        snackbar.showMessage(
            "Ошибка подключения к ТА-300. Возможно устройство находится на зарядке",
            DrawableRes.ERROR,
            false
        )
    }

    /**
     * Cancelling here stops onFinish from running, so a connection made within three seconds shows
     * no error.
     */
    override fun onTick(millisUntilFinished: Long) {
        if (client.state.value == ConnectionState.Connected) {
            cancel()
        }
    }
}
