/*
 * Declares the Room database behind the employers data and provides one process-wide instance
 * through Companion.getDatabase, built on first call under a lock. Callers reach the data through
 * employerDao().
 */
package talravel.by.alcoshow.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class EmployersDatabase extends RoomDatabase {
   /**
    * volatile makes an instance written under the lock visible to threads that read it without
    * taking the lock.
    */
   private static volatile EmployersDatabase instance;
   public static final Companion Companion = new Companion(null);

   public abstract EmployerDAO employerDao();

   /** The same database as Companion.getDatabase, for Kotlin callers. */
   public static EmployersDatabase getDatabase(Context context) {
      return Companion.getDatabase(context);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final EmployersDatabase getDatabase(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         // Fast path: once the database exists, calls return it without locking.
         EmployersDatabase tmpInstance = EmployersDatabase.instance;
         if (tmpInstance == null) {
            synchronized (this) {
               // Another thread may have built it while this one waited for the lock.
               if (EmployersDatabase.instance != null) return EmployersDatabase.instance;
               // The application context is used so the database is not tied to the lifetime of
               // the Activity or Service that first asked for it.
               Context applicationContext = context.getApplicationContext();
               Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
               EmployersDatabase database = Room.databaseBuilder(
                     applicationContext,
                     EmployersDatabase.class,
                     "employers_database"
                  )
                  .fallbackToDestructiveMigration()
                  .build();
               // Published only after build() completes, so no thread can see a half-built
               // database.
               EmployersDatabase.instance = database;
               tmpInstance = database;
            }
         }

         return tmpInstance;
      }
   }
}
