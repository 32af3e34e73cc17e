/*
 * Gives the host activity's ViewModelStore on invoke, so view models kept there outlive the
 * fragment and are shared with the activity.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(private val fragment: Fragment): Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
