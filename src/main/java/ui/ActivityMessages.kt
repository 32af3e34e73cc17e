package ui

import talravel.by.alcoshow.activities.MainActivity

/** Shows a string resource with an icon in the activity's message queue. */
fun MainActivity.showResourceMessage(messageRes: Int, iconRes: Int) =
    MainActivity.snackBarManager.showResourceMessage(messageRes, iconRes)
