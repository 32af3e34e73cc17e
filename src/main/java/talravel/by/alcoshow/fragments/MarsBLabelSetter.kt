/*
 * Fills the device label with a resource prefix, then "Mars-B-", then the given address.
 */
package talravel.by.alcoshow.fragments

import app.res.StyleIds

/**
 * Sets the Mars-B label text from the given value.
 */
internal class MarsBLabelSetter(
    private val fragment: TerminalSettingsFragment
) : (String) -> Unit {

    override fun invoke(address: String) {
        val baseStr: CharSequence = fragment.resources.getText(StyleIds.deviceLabel)
        val binding = TerminalSettingsFragment.getBinding(fragment)
        // If the resource text is "X" and the address is "12", the label reads "X Mars-B-12".
        binding.text46.text = baseStr.toString() + " Mars-B-" + address
    }
}
