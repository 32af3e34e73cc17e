/*
 * Passes a Kotlin FloatRef, a TextView and a string array to
 * TerminalSettingsFragment.onCoefficientChanged on every slider change, so that handler works on
 * this captured state instead of a fragment instance.
 */
package app.employer;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

import talravel.by.alcoshow.fragments.TerminalSettingsFragment;

import kotlin.jvm.internal.Ref;

public final class TerminalSliderWithLabelListener implements Slider.OnChangeListener {
    /**
     * A mutable float box, so a write made through it is visible to every other holder of the same
     * reference.
     */
    public final Ref.FloatRef owner;
    public final TextView label;
    public final String[] values;

    public TerminalSliderWithLabelListener(Ref.FloatRef owner, TextView label, String[] values) {
        this.owner = owner;
        this.label = label;
        this.values = values;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        onSliderChanged(slider, value, fromUser);
    }

    public final void onSliderChanged(Slider slider, float value, boolean fromUser) {
        TerminalSettingsFragment.onCoefficientChanged(this.owner, this.label, this.values, slider, value, fromUser);
    }
}
