/*
 * Sets the fragment's device label to the resource label text, then Mars-B- and the received name.
 */
package talravel.by.alcoshow.medmodule.fragments

import app.res.StyleIds

/**
 * Observer for MARS device name
 */
internal class MarsLabelUpdater(private val fragment: MedSettingsFragment) : (String?) -> Unit {
    override fun invoke(name: String?) {
        val labelText = fragment.resources.getText(StyleIds.marsNameLabel)
        // A null name prints as the text null.
        fragment.binding.textView33.text = "$labelText Mars-B-$name"
    }
}
