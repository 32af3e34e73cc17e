/*
 * Property delegate for one int in SharedPreferences under a fixed key, ignoring the receiver and
 * property passed in.
 */
package app.core;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public final class IntPref {
    private final int defaultValue;
    private final String key;
    private final SharedPreferences preferences;

    public IntPref(SharedPreferences preferences, String key, int defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Integer getValue(Object receiver, KProperty<?> property) {
        // Returns defaultValue when the key is missing; a non-int value stored under the key makes
        // getInt throw ClassCastException.
        return this.preferences.getInt(this.key, this.defaultValue);
    }

    public void setValue(Object receiver, KProperty<?> property, int value) {
        // apply() makes the new value visible to readers at once and writes it to disk in the
        // background.
        this.preferences.edit().putInt(this.key, value).apply();
    }
}
