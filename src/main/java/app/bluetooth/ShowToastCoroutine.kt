/*
 * Shows the message as a long toast through the client's context.
 */
package app.bluetooth

import android.widget.Toast

internal fun AlcoTesterBleClient.showToast(message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
