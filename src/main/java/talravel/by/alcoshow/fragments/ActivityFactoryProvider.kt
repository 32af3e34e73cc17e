/*
 * Hands out the hosting activity's default ViewModel factory, looked up on every call, so the
 * fragment must be attached then.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProvider(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
