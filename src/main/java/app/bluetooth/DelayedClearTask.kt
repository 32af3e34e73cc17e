/*
 * Suspends one second, then resets the manager's blockTime to zero.
 */
package app.bluetooth

import kotlinx.coroutines.delay

private suspend fun BlockerManager.clearBlockTimeLater() {
    delay(1000L)
    blockTime = 0
}
