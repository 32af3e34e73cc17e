/*
 * Adds a lifecycle observer that calls shutdown in onDestroy. After shutdown the executor lets
 * queued tasks finish but rejects new ones.
 */
package app.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService

/** Shuts the camera's analysis thread down when this owner, the view the camera is bound to, is destroyed. */
fun LifecycleOwner.shutDownOnDestroy(executor: ExecutorService) =
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = executor.shutdown()
    })
