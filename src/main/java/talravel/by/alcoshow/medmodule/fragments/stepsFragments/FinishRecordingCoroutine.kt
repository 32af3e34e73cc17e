/*
 * Switches the relay on, waits 300 ms without blocking, then switches it off; each call is skipped
 * when lightController is null.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import kotlinx.coroutines.delay
import talravel.by.alcoshow.activities.MainActivity

internal suspend fun finishRecording() {
    MainActivity.lightController?.setRelayOn()
    delay(300)
    MainActivity.lightController?.setRelayOff()
}
