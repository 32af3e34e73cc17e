/*
 * Static copies of colour resource IDs from res.R, so Java and Kotlin code can use them through
 * this class. The fields are not final, so each one is read at run time, and assigning one changes
 * what every later reader gets.
 */
package app.res;

/**
 * Colour resources.
 */
public abstract class ColorRes {
    public static int error = res.R.color.error;
    public static int normal = res.R.color.normal;
    public static int state_pending = res.R.color.state_pending;
    public static int state_ready = res.R.color.state_ready;
    public static int statusActive = res.R.color.status_active;
    public static int statusActiveTrack = res.R.color.status_active_track;
    public static int statusInactive = res.R.color.status_inactive;
    public static int statusInactiveTrack = res.R.color.status_inactive_track;
    public static int syncActive = res.R.color.sync_active;
}
