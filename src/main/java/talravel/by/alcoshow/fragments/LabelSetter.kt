package talravel.by.alcoshow.fragments

import app.res.StyleIds

/**
 * Sets the label text from a resource prefix and the given value.
 */
internal class LabelSetter(
    private val fragment: TerminalSettingsFragment
) : (String) -> Unit {

    override fun invoke(address: String) {
        val baseStr: CharSequence = fragment.resources.getText(StyleIds.infoLabel)
        val binding = TerminalSettingsFragment.getBinding(fragment)
        // Text is the resource string, one space, then the address; an empty address leaves a
        // trailing space.
        binding.text23.text = baseStr.toString() + " " + address
    }
}
