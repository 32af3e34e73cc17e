/*
 * Wraps a (String) -> Unit function as a LiveData Observer. Equality and hash code follow the
 * wrapped function, so two adapters around equal functions count as the same observer.
 */
package talravel.by.alcoshow.medmodule.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserverAdapter(
    private val function: (String) -> Unit
) : Observer<String>, FunctionAdapter {
    override fun onChanged(value: String) = function(value)

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode(): Int = function.hashCode()
}
