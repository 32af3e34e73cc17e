/*
 * Spinner selection listener that saves the chosen relay mode and switches the shared relay
 * controller on for the first entry and off for any other.
 */
package talravel.by.alcoshow.medmodule.fragments

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import talravel.by.alcoshow.activities.MainActivity

/**
 * Item selection listener that persists relay_mode and
 * executes setRelayOn/setRelayOff accordingly.
 */
class RelayModeListener(
    private val preferences: SharedPreferences,
    private val fragment: MedSettingsFragment
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Acts only when the stored mode, defaulting to NO, differs from the chosen one, so
        // reselecting the saved mode neither writes nor toggles the relay.
        if (preferences.getString("relay_mode", "NO").toString() != fragment.relayModes[position]) {
            preferences.edit().putString("relay_mode", fragment.relayModes[position]).apply()
            if (position == 0) {
                // If no relay controller is set, the mode is still saved but nothing is switched.
                MainActivity.relayController?.setRelayOn()
            } else
                MainActivity.relayController?.setRelayOff()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
