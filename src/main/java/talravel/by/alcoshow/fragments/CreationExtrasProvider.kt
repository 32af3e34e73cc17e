/*
 * Supplies CreationExtras for a view model: the given provider's result when it has one, otherwise
 * the hosting activity's default extras.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

public class CreationExtrasProvider(private val extrasProvider: (() -> CreationExtras?)?, private val fragment: Fragment) : Lambda<CreationExtras>(0), () -> CreationExtras {
    public override fun invoke(): CreationExtras {
        if (this.extrasProvider != null) {
            val extras = this.extrasProvider.invoke()
            if (extras != null) {
                return extras
            }
            // A provider returning null falls back like a missing one; requireActivity throws if
            // detached.
            return this.fragment.requireActivity().defaultViewModelCreationExtras
        }
        return this.fragment.requireActivity().defaultViewModelCreationExtras
    }
}
