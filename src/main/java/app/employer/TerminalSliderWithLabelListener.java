package app.employer;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;

import talravel.by.alcoshow.fragments.TerminalSettingsFragment;

import app.util.v_2;

/**
 * Passes each slider change to TerminalSettingsFragment.onCoefficientChanged, together with the
 * owner, the label to update and the values array given at construction.
 */
public final class TerminalSliderWithLabelListener implements BaseOnChangeListener {
    public final v_2 owner;
    public final TextView label;
    public final String[] values;

    public TerminalSliderWithLabelListener(v_2 owner, TextView label, String[] values) {
        this.owner = owner;
        this.label = label;
        this.values = values;
    }

    @Override
    public final void onValueChange(Object slider, float value, boolean fromUser) {
        // The source must be a Slider, or this cast throws.
        onSliderChanged((Slider) slider, value, fromUser);
    }

    public final void onSliderChanged(Slider slider, float value, boolean fromUser) {
        TerminalSettingsFragment.onCoefficientChanged(this.owner, this.label, this.values, slider, value, fromUser);
    }
}
