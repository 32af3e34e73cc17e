/*
 * Uses the given producer's creation extras when a producer exists, else the hosting activity's
 * default extras; requireActivity throws for a detached fragment.
 */
package talravel.by.alcoshow.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ParentOrActivityExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
