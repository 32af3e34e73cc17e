/*
 * Lists eight capture stages as plain constants with no fields or behaviour of their own.
 */
package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CaptureState {
   None,
   Wait,
   Blow,
   InProgress,
   Error,
   Finish,
   Result,
   Idle;

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
