/*
 * Robolectric shadow that turns ProcessPhoenix.triggerRebirth into a counter, so tests can assert
 * how many restarts were asked for; the counter is in a companion object and is shared by every
 * test in the JVM.
 */
package talravel.by.alcoshow.activities

import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A restart of the process is recorded, not done: the real one ends the test JVM (Runtime.exit). */
@Implements(ProcessPhoenix::class)
class ShadowProcessPhoenix {
    companion object {
        /** How often a restart was asked for; a test that counts sets it back. */
        var rebirths = 0

        @JvmStatic
        @Implementation
        fun triggerRebirth(context: Context) {
            rebirths++
        }
    }
}
