/*
 * Property delegate for one long in SharedPreferences under a fixed key, ignoring the receiver and
 * property passed in.
 */
package app.core;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public final class LongPref {
    private final long defaultValue;
    private final String key;
    private final SharedPreferences preferences;

    public LongPref(SharedPreferences preferences, String key, long defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Long getValue(Object receiver, KProperty<?> property) {
        // Returns defaultValue when the key is missing; a non-long value stored under the key
        // makes getLong throw ClassCastException.
        return this.preferences.getLong(this.key, this.defaultValue);
    }

    public void setValue(Object receiver, KProperty<?> property, long value) {
        // apply() makes the new value visible to readers at once and writes it to disk in the
        // background.
        this.preferences.edit().putLong(this.key, value).apply();
    }
}
