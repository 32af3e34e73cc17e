/*
 * Gives the hosting activity's ViewModelStore on each call, so resulting ViewModels live as long
 * as the activity.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class FragmentStoreProvider(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
