/*
 * Persists a string list under one key. setValue joins the entries with commas and getValue splits
 * them back, dropping blank pieces, so a list read back can differ from the one written.
 */
package app.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

// Stores a list of strings as one comma-separated preference value.
public final class StringListPref {
   private final SharedPreferences prefs;
   private final String key;

   public StringListPref(SharedPreferences sp, String key) {
      this.prefs = sp;
      this.key = key;
   }

   public final List getValue(Object thisRef, KProperty<?> property) {
      // An unset key reads as empty text, which splits into one blank piece and so yields an empty
      // list.
      String raw = this.prefs.getString(this.key, "");
      if (raw != null) {
         List<String> parts = StringsKt.split(raw, new String[]{","}, false, 0);
         if (parts != null) {
            List<String> list = new ArrayList<>();
            // Pieces are not trimmed: "a, b" gives "a" and " b". Only all-whitespace pieces are
            // dropped.
            for (String part : parts) {
               // blank entries are skipped
               if (!StringsKt.isBlank(part)) {
                  list.add(part);
               }
            }
            return list;
         }
      }
      return CollectionsKt.emptyList();
   }

   public final void setValue(Object thisRef, KProperty<?> property, List value) {
      SharedPreferences.Editor editor = this.prefs.edit();
      // Joins with no prefix, postfix or length limit. An entry containing a comma reads back as
      // separate entries.
      String joined = CollectionsKt.joinToString(value, ",", "", "", -1, "...", null);
      editor.putString(this.key, joined).apply();
   }
}
