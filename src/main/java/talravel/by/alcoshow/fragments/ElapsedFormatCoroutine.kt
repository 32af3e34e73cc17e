/*
 * Turns milliseconds into seconds with one decimal, e.g. 1540 becomes "1.5" in the default locale.
 */
package talravel.by.alcoshow.fragments

internal suspend fun formatElapsed(elapsed: Long): String {
    return "%.1f".format(elapsed / 1000.0)
}
