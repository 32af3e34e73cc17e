/*
 * Builds the SQLite open helper for a Room database with two tables, `employers` and `employees`,
 * and hands out one lazily created EmployerDAO_Impl bound to this database. createOpenHelper wraps
 * an anonymous RoomOpenHelper.Delegate at schema version 12. On a new file that delegate creates
 * both tables plus room_master_table, and on open it records the connection and starts
 * invalidation tracking. It also checks the live schema against the expected columns. The
 * invalidation tracker watches the same two table names, so writes to either table notify
 * observers of it. clearAllTables empties both tables in one transaction, then checkpoints and
 * vacuums the file.
 */
package talravel.by.alcoshow.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EmployersDatabase_Impl extends EmployersDatabase {
  // Cached DAO; volatile so a thread that reads it outside the lock in employerDao sees an
  // instance fully constructed by another thread.
  private volatile EmployerDAO _employerDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 12 is the schema version. The first hash string passed after the delegate is the same
    // one createAllTables writes into room_master_table, and RoomOpenHelper compares it with the
    // stored row on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Column types and nullability here must stay in step with onValidateSchema: cardId and
        // faceUuid are nullable TEXT, while isAlcoTest and isTempTest are NOT NULL integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `employers` (`name` TEXT NOT NULL, `serviceNumber` TEXT NOT NULL, `cardId` TEXT, `faceUuid` TEXT, `isAlcoTest` INTEGER NOT NULL, `isTempTest` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `employees` (`name` TEXT NOT NULL, `faceTemplate` BLOB, `faceIndex` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 holds the schema identity hash; INSERT OR REPLACE keeps a single row
        // even if this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4f8ea2bc11419f3d8f47f6589500712')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `employers`");
        db.execSQL("DROP TABLE IF EXISTS `employees`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the live connection and starts invalidation tracking on it before any user
        // callback runs, so those callbacks see a fully opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before a migration runs; onPostMigrate below does
        // nothing afterwards.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsEmployers = new HashMap<String, TableInfo.Column>(7);
        _columnsEmployers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployers.put("serviceNumber", new TableInfo.Column("serviceNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployers.put("cardId", new TableInfo.Column("cardId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployers.put("faceUuid", new TableInfo.Column("faceUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployers.put("isAlcoTest", new TableInfo.Column("isAlcoTest", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployers.put("isTempTest", new TableInfo.Column("isTempTest", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is the only primary-key column (position 1); every other column has position 0,
        // meaning it is not part of the key.
        _columnsEmployers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmployers = new TableInfo("employers", _columnsEmployers, _foreignKeysEmployers, _indicesEmployers);
        final TableInfo _existingEmployers = TableInfo.read(db, "employers");
        // Any difference in column names, types, nullability, key position, foreign keys or
        // indices makes the tables unequal.
        if (!_infoEmployers.equals(_existingEmployers)) {
          return new RoomOpenHelper.ValidationResult(false, "employers(talravel.by.alcoshow.data.Employer).\n"
                  + " Expected:\n" + _infoEmployers + "\n"
                  + " Found:\n" + _existingEmployers);
        }
        // employees is checked only after employers has passed, so a failure report names at most
        // one table.
        final HashMap<String, TableInfo.Column> _columnsEmployees = new HashMap<String, TableInfo.Column>(4);
        _columnsEmployees.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployees.put("faceTemplate", new TableInfo.Column("faceTemplate", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployees.put("faceIndex", new TableInfo.Column("faceIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmployees.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployees = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployees = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmployees = new TableInfo("employees", _columnsEmployees, _foreignKeysEmployees, _indicesEmployees);
        final TableInfo _existingEmployees = TableInfo.read(db, "employees");
        if (!_infoEmployees.equals(_existingEmployees)) {
          return new RoomOpenHelper.ValidationResult(false, "employees(talravel.by.alcoshow.data.Employee).\n"
                  + " Expected:\n" + _infoEmployees + "\n"
                  + " Found:\n" + _existingEmployees);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b4f8ea2bc11419f3d8f47f6589500712", "73c6f63a879a786af099ce095f57568b");
    // Attaching the callback here makes the create, open, migrate and validate steps above run
    // whenever the factory's helper opens the named file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views are declared, so both maps are empty and only the two named
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "employers","employees");
  }

  @Override
  public void clearAllTables() {
    // Rejects a main-thread call unless main-thread queries were allowed when the database was
    // built, since the deletes, checkpoint and VACUUM block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if one throws,
      // neither change is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `employers`");
      _db.execSQL("DELETE FROM `employees`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint flushes the write-ahead log into the main file, and VACUUM then
      // reclaims the freed pages. VACUUM cannot run inside a transaction, so it is skipped while
      // an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Only EmployerDAO is registered, with whatever converter list EmployerDAO_Impl reports.
    _typeConvertersMap.put(EmployerDAO.class, EmployerDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public EmployerDAO employerDao() {
    if (_employerDAO != null) {
      return _employerDAO;
    } else {
      synchronized(this) {
        if(_employerDAO == null) {
          _employerDAO = new EmployerDAO_Impl(this);
        }
        return _employerDAO;
      }
    }
  }
}
