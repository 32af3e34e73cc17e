package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import b2.m_2
import kotlinx.coroutines.delay
import talravel.by.alcoshow.R

/**
 * Waits 100 ms, then passes R.id.tabPaidFun and false to W.
 */
internal suspend fun delayedFlagUpdate(navController: m_2) {
    // Cancelling the coroutine during this wait skips the update entirely.
    delay(100)
    navController.W(R.id.tabPaidFun, false)
}
