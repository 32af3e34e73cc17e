/*
 * Produces the host activity's default ViewModel factory on demand, looked up at call time rather
 * than at construction.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactorySupplier(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
