package app.bluetooth

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the given deferred is completed.
internal fun waitForSignal(deferred: CompletableDeferred<*>): suspend CoroutineScope.() -> Unit = {
    deferred.await()
}
