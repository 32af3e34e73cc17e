/*
 * Forwards each value change of a Material Slider to the static
 * TerminalSettingsFragment.onAutoStartSliderChanged handler, along with the fragment it holds;
 * onValueChange and onSliderChanged pass the slider, value and fromUser flag through unchanged.
 */
package app.employer;

import com.google.android.material.slider.Slider;

import talravel.by.alcoshow.fragments.TerminalSettingsFragment;

public final class AutoStartSliderListener implements Slider.OnChangeListener {
    public final TerminalSettingsFragment fragment;

    public AutoStartSliderListener(TerminalSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        onSliderChanged(slider, value, fromUser);
    }

    public final void onSliderChanged(Slider slider, float value, boolean fromUser) {
        TerminalSettingsFragment.onAutoStartSliderChanged(this.fragment, slider, value, fromUser);
    }
}
