/*
 * Property delegate for one float in SharedPreferences under a fixed key; the receiver and
 * property arguments are ignored, so the key alone decides which value is shared.
 */
package app.core;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public final class FloatPref {
    private final float defaultValue;
    private final String key;
    private final SharedPreferences preferences;

    public FloatPref(SharedPreferences preferences, String key, float defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Float getValue(Object receiver, KProperty<?> property) {
        // Returns defaultValue when the key is absent; a value of another type stored under the
        // key makes getFloat throw ClassCastException.
        return this.preferences.getFloat(this.key, this.defaultValue);
    }

    public void setValue(Object receiver, KProperty<?> property, float value) {
        this.preferences.edit().putFloat(this.key, value).apply();
    }
}
