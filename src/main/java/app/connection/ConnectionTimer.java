/*
 * Holds one process-wide timestamp. reset records elapsedRealtime, which counts from boot
 * including sleep and does not change when the wall clock is edited.
 */
package app.connection;

import android.os.SystemClock;

/** When the card reader's session last started. */
public final class ConnectionTimer {
    private static long startedAt;

    private ConnectionTimer() {
    }

    public static void reset() {
        startedAt = SystemClock.elapsedRealtime();
    }
}
