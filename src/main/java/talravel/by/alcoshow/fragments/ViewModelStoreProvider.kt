/*
 * Supplies the hosting activity's view model store, so view models obtained through it are shared
 * at activity scope.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

public class ViewModelStoreProvider(private val fragment: Fragment) : Lambda<ViewModelStore>(0),
    () -> ViewModelStore {
    public override fun invoke(): ViewModelStore = this.fragment.requireActivity().viewModelStore
}
