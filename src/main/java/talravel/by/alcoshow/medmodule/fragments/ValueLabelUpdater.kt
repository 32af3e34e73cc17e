package talravel.by.alcoshow.medmodule.fragments

import app.res.StyleIds

/**
 * Observer for current value and update label with new value
 */
internal class ValueLabelUpdater(private val fragment: MedSettingsFragment) : (String?) -> Unit {
    override fun invoke(value: String?) {
        val labelText = fragment.resources.getText(StyleIds.valueLabel)
        // A null value shows as the literal text "null" after the label.
        fragment.binding.textView15.text = "$labelText $value"
    }
}
