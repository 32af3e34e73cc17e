/*
 * Lets a ViewModelProvider build a SettingsViewModel around the SharedPreferences passed in here;
 * create serves SettingsViewModel or its supertypes and throws IllegalArgumentException for any
 * other class.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class SettingsViewModelFactory implements ViewModelProvider.Factory {
    private final SharedPreferences sharedPrefs;

    public SettingsViewModelFactory(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
    }

    @Override
    public ViewModel create(Class modelClass) {
        if (modelClass.isAssignableFrom(SettingsViewModel.class)) {
            return new SettingsViewModel(this.sharedPrefs);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
