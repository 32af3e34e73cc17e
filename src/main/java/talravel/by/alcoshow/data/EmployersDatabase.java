package talravel.by.alcoshow.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.util.g_2;
import app.util.l_2;

public abstract class EmployersDatabase extends RoomDatabase {
   /**
    * The field is volatile, so once the database is published here other threads see a fully built
    * instance.
    */
   private static volatile EmployersDatabase instance;
   public static final Companion Companion = new Companion(null);

   public abstract EmployerDAO employerDao();

   public static final class Companion {
      private Companion() {
      }

      public Companion(g_2 marker) {
         this();
      }

      public final EmployersDatabase getDatabase(Context context) {
         l_2.f(context, "context");
         EmployersDatabase tmpInstance = EmployersDatabase.instance;
         if (tmpInstance == null) {
            synchronized (this) {
               // The application context is used so that the singleton does not hold on to the
               // caller's context.
               Context applicationContext = context.getApplicationContext();
               l_2.e(applicationContext, "getApplicationContext(...)");
               // Every instance opens the same database file, employers_database.
               EmployersDatabase database = (EmployersDatabase) Room.databaseBuilder(
                     applicationContext,
                     EmployersDatabase.class,
                     "employers_database"
                  )
                  .e()
                  .d();
               EmployersDatabase.instance = database;
               tmpInstance = database;
            }
         }

         return tmpInstance;
      }
   }
}
