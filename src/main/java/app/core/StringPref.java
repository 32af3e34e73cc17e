/*
 * Binds one string preference key to a default value: reads fall back to that default, and writes
 * go out through apply.
 */
package app.core;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

public final class StringPref {
   private final SharedPreferences prefs;
   private final String key;
   private final String defaultValue;

   public StringPref(SharedPreferences sp, String key, String defaultValue) {
      this.prefs = sp;
      this.key = key;
      this.defaultValue = defaultValue;
   }

   public final void setValue(Object thisRef, KProperty<?> property, String value) {
      this.prefs
         .edit()
         .putString(this.key, value)
         .apply();
   }

   public final String getValue(Object thisRef, KProperty<?> property) {
      String stored = this.prefs.getString(this.key, this.defaultValue);
      // A null from getString is replaced by the default, so with a non-null default callers never
      // get null.
      return stored == null ? this.defaultValue : stored;
   }
}
