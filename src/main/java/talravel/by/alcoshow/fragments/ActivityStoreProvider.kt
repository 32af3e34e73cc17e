/*
 * Returns the hosting activity's ViewModelStore on each call, so ViewModels obtained through it
 * are scoped to the activity.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityStoreProvider(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
