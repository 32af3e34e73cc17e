/*
 * Reacts to connection changes for NewHomeFragment. On Connected it keeps one observer on the
 * paid-function result, which hides progress and forwards the state. On Disconnected it hides
 * progress, unbinds the scan controller, drops that observer and clears the test and retry flags.
 */
package talravel.by.alcoshow.fragments

import app.core.ConnectionState
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.BooleanRef

internal class ConnectionStateHandler(
    private val fragment: NewHomeFragment,
    private val testFlag: BooleanRef,
    private val retryFlag: BooleanRef
) : Lambda<Unit>(1), (ConnectionState?) -> Unit {

    /**
     * Null and any state other than Connected or Disconnected fall through with no effect.
     */
    override fun invoke(state: ConnectionState?) {
        when (state) {
            ConnectionState.Connected -> {
                // A repeated Connected state replaces the observer rather than adding another.
                // Disconnected removes it.
                fragment.paidFunViewModel.resultLiveData().removeObservers(fragment.getViewLifecycleOwner())
                fragment.paidFunViewModel.resultLiveData().observe(
                    fragment.getViewLifecycleOwner()
                ) {
                    fragment.hideProgress()
                    fragment.updateConnectionState(state)
                }
            }
            ConnectionState.Disconnected -> {
                fragment.hideProgress()
                val scanController = fragment.scanController
                if (scanController != null) {
                    scanController.unbindAll()
                }
                fragment.paidFunViewModel.resultLiveData().removeObservers(
                    fragment.getViewLifecycleOwner()
                )
                // Both refs are written in place, so whoever also holds them sees the cleared
                // values.
                testFlag.element = false
                fragment.testStarted = false
                retryFlag.element = false
            }
            else -> {}
        }
    }
}
