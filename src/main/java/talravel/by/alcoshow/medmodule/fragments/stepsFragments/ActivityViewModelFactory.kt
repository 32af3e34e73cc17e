/*
 * Returns the host activity's default ViewModel factory when invoked, for use as a factory
 * producer.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        // The factory is looked up on each call, so this throws if the fragment has no activity
        // yet.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
