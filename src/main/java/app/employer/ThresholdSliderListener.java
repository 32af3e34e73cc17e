package app.employer;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;

import talravel.by.alcoshow.fragments.TerminalSettingsFragment;

/**
 * Routes threshold slider changes to TerminalSettingsFragment.onThresholdChanged with the fragment
 * given at construction.
 */
public final class ThresholdSliderListener implements BaseOnChangeListener {
    public final TerminalSettingsFragment fragment;

    public ThresholdSliderListener(TerminalSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValueChange(Object slider, float value, boolean fromUser) {
        // The cast requires a Slider source. Any other view throws ClassCastException here.
        onSliderChanged((Slider) slider, value, fromUser);
    }

    public final void onSliderChanged(Slider slider, float value, boolean fromUser) {
        TerminalSettingsFragment.onThresholdChanged(this.fragment, slider, value, fromUser);
    }
}
