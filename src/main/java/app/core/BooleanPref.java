/*
 * Property delegate that reads and writes one boolean in SharedPreferences under a fixed key. Both
 * methods ignore the receiver and property arguments, so every property using an instance shares
 * that key.
 */
package app.core;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public final class BooleanPref {
    private final boolean defaultValue;
    private final String key;
    private final SharedPreferences preferences;

    public BooleanPref(SharedPreferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Boolean getValue(Object receiver, KProperty<?> property) {
        return this.preferences.getBoolean(this.key, this.defaultValue);
    }

    public void setValue(Object receiver, KProperty<?> property, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // next getValue already sees it.
        this.preferences.edit().putBoolean(this.key, value).apply();
    }
}
