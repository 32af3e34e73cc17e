/*
 * Wraps a function taking Any? as a LiveData Observer that passes it every changed value; equality
 * and hash follow the wrapped function.
 */
package talravel.by.alcoshow.medmodule.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that forwards each value to the wrapped function
 */
internal class FunctionObserver(
    private val function: (Any?) -> Unit
) : FunctionAdapter, Observer<Any?> {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equal to any Observer that is also a FunctionAdapter with an equal delegate, so two wrappers
     * around one function match.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
