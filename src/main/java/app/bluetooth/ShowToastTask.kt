/*
 * Shows the given text as a long toast using the manager's context.
 */
package app.bluetooth

import android.widget.Toast

private fun BlockerManager.showToast(text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
