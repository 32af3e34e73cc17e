/*
 * Suspending navigation step that must be called from a coroutine, such as a lifecycle scope,
 * because the wait suspends instead of blocking the calling thread.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.navigation.NavController
import kotlinx.coroutines.delay
import talravel.by.alcoshow.R

/**
 * Waits 100 ms, then pops the back stack to R.id.tabPaidFun, keeping it.
 */
internal suspend fun delayedPopBackToPaidFunTab(navController: NavController) {
    // Cancelling the coroutine during this wait skips the update entirely.
    delay(100)
    // If R.id.tabPaidFun is not on the back stack, popBackStack pops nothing and returns false,
    // and that result is ignored here.
    navController.popBackStack(R.id.tabPaidFun, false)
}
