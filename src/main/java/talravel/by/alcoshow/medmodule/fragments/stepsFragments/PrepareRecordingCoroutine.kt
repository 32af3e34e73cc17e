/*
 * Mirrors finishRecording: the relay goes off, there is a 300 ms suspending pause, then it goes
 * back on; a null controller skips each call.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import kotlinx.coroutines.delay
import talravel.by.alcoshow.activities.MainActivity

internal suspend fun prepareRecording() {
    MainActivity.lightController?.setRelayOff()
    delay(300)
    MainActivity.lightController?.setRelayOn()
}
