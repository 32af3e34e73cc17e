/*
 * Implements EmployerDAO over a RoomDatabase for two tables, employers and employees. The
 * constructor builds one reusable statement holder per write, each pairing its SQL with a bind
 * method that maps an entity's fields to numbered placeholders. The suspending writes hand these
 * holders to CoroutinesRoom.execute inside an explicit transaction. The blocking lookups build a
 * RoomSQLiteQuery, read the Cursor into Employer objects and release both. The two LiveData
 * methods keep their query open and re-run it whenever Room reports that the watched table
 * changed, and every reader maps the same seven employers columns by name, so a column change must
 * be mirrored in each bind and each reader.
 */
package talravel.by.alcoshow.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds the database and one adapter or shared statement per write; all of them are created once
 * in the constructor and reused by every call, so each holder serves many calls over the DAO's
 * life.
 */
public final class EmployerDAO_Impl implements EmployerDAO {
   /**
    * Every transaction, query and LiveData in this class goes through this one database object.
    */
   private final RoomDatabase __db;
   private final EntityInsertionAdapter __insertionAdapterOfEmployer;
   private final EntityInsertionAdapter __insertionAdapterOfEmployee;
   private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEmployer;
   private final EntityDeletionOrUpdateAdapter __updateAdapterOfEmployer;
   private final SharedSQLiteStatement __preparedStmtOfDeleteAllEmployers;
   private final SharedSQLiteStatement __preparedStmtOfDeleteEmpById;

   /**
    * Only creates the statement holders; each one prepares its SQL when it is first used, so
    * building the DAO runs no SQL.
    */
   public EmployerDAO_Impl(final RoomDatabase __db) {
      super();
      this.__db = __db;
      this.__insertionAdapterOfEmployer = new EntityInsertionAdapter(__db) {
         @Override
         protected String createQuery() {
            // OR REPLACE makes a row that clashes on a key or unique column replace the old one
            // instead of failing. nullif(?, 0) stores NULL in place of an id of 0, so an Employer
            // with id 0 is inserted with a NULL id, while id 5 is written as 5 and overwrites any
            // existing row 5.
            return "INSERT OR REPLACE INTO `employers` (`name`,`serviceNumber`,`cardId`,`faceUuid`,`isAlcoTest`,`isTempTest`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
         }

         // The adapter is raw, so the untyped bind forwards to the typed one.
         @Override
         protected void bind(final SupportSQLiteStatement __statement, final Object value) {
            bind(__statement, (Employer) value);
         }

         protected void bind(final SupportSQLiteStatement __statement, final Employer value) {
            // Placeholders 1 to 7 follow the column list of the INSERT above, so reordering either
            // side shifts every value. Each nullable String goes through bindNull when absent, and
            // bindString is only reached with a real value.
            if (value.getName() == null) {
               __statement.bindNull(1);
            } else {
               __statement.bindString(1, value.getName());
            }

            if (value.getServiceNumber() == null) {
               __statement.bindNull(2);
            } else {
               __statement.bindString(2, value.getServiceNumber());
            }

            if (value.getCardId() == null) {
               __statement.bindNull(3);
            } else {
               __statement.bindString(3, value.getCardId());
            }

            if (value.getFaceUuid() == null) {
               __statement.bindNull(4);
            } else {
               __statement.bindString(4, value.getFaceUuid());
            }

            // Booleans are stored as 1 or 0; the readers below turn any nonzero value back into
            // true, so true is written as 1 and read back as true.
            __statement.bindLong(5, (long)(value.isAlcoTest() ? 1 : 0));
            __statement.bindLong(6, (long)(value.isTempTest() ? 1 : 0));
            // This fills the nullif slot, so the id-0 rule of the INSERT applies here.
            __statement.bindLong(7, value.getId());
         }
      };
      this.__insertionAdapterOfEmployee = new EntityInsertionAdapter(__db) {
         @Override
         protected String createQuery() {
            // Same INSERT OR REPLACE and nullif(?, 0) rule as employers: an Employee with id 0 is
            // inserted with a NULL id, and any other id replaces a clashing row.
            return "INSERT OR REPLACE INTO `employees` (`name`,`faceTemplate`,`faceIndex`,`id`) VALUES (?,?,?,nullif(?, 0))";
         }

         @Override
         protected void bind(final SupportSQLiteStatement __statement, final Object value) {
            bind(__statement, (Employee) value);
         }

         protected void bind(final SupportSQLiteStatement __statement, final Employee value) {
            if (value.getName() == null) {
               __statement.bindNull(1);
            } else {
               __statement.bindString(1, value.getName());
            }

            if (value.getFaceTemplate() == null) {
               __statement.bindNull(2);
            } else {
               // The face template is stored as a BLOB byte for byte, and readAllEmployees reads
               // it back with getBlob.
               __statement.bindBlob(2, value.getFaceTemplate());
            }

            // faceIndex is a nullable Integer, so a missing index is stored as NULL and
            // readAllEmployees turns NULL back into null rather than 0.
            if (value.getFaceIndex() == null) {
               __statement.bindNull(3);
            } else {
               __statement.bindLong(3, (long)value.getFaceIndex());
            }

            // The int id is widened to long only because bindLong is the sole integer binder.
            __statement.bindLong(4, (long)value.getId());
         }
      };
      this.__deletionAdapterOfEmployer = new EntityDeletionOrUpdateAdapter(__db) {
         @Override
         protected String createQuery() {
            // Matches on id alone, so every other field of the passed Employer is ignored; an id
            // with no row deletes nothing and raises no error.
            return "DELETE FROM `employers` WHERE `id` = ?";
         }

         @Override
         protected void bind(final SupportSQLiteStatement __statement, final Object value) {
            bind(__statement, (Employer) value);
         }

         protected void bind(final SupportSQLiteStatement __statement, final Employer value) {
            // The single placeholder takes the id, for example an Employer with id 7 deletes row
            // 7.
            __statement.bindLong(1, value.getId());
         }
      };
      this.__updateAdapterOfEmployer = new EntityDeletionOrUpdateAdapter(__db) {
         @Override
         protected String createQuery() {
            // Updates every column of the row whose id matches. OR ABORT makes a constraint clash
            // undo this statement and throw; the surrounding updateEmployer then skips
            // setTransactionSuccessful, so the whole transaction rolls back. An id with no
            // matching row changes nothing and raises no error.
            return "UPDATE OR ABORT `employers` SET `name` = ?,`serviceNumber` = ?,`cardId` = ?,`faceUuid` = ?,`isAlcoTest` = ?,`isTempTest` = ?,`id` = ? WHERE `id` = ?";
         }

         @Override
         protected void bind(final SupportSQLiteStatement __statement, final Object value) {
            bind(__statement, (Employer) value);
         }

         protected void bind(final SupportSQLiteStatement __statement, final Employer value) {
            if (value.getName() == null) {
               __statement.bindNull(1);
            } else {
               __statement.bindString(1, value.getName());
            }

            if (value.getServiceNumber() == null) {
               __statement.bindNull(2);
            } else {
               __statement.bindString(2, value.getServiceNumber());
            }

            if (value.getCardId() == null) {
               __statement.bindNull(3);
            } else {
               __statement.bindString(3, value.getCardId());
            }

            if (value.getFaceUuid() == null) {
               __statement.bindNull(4);
            } else {
               __statement.bindString(4, value.getFaceUuid());
            }

            __statement.bindLong(5, (long)(value.isAlcoTest() ? 1 : 0));
            __statement.bindLong(6, (long)(value.isTempTest() ? 1 : 0));
            // Slot 7 sets the id column to the same value slot 8 uses to find the row, so an
            // update never moves a row to another id: Employer id 4 rewrites row 4.
            __statement.bindLong(7, value.getId());
            // Slot 8 fills the WHERE clause.
            __statement.bindLong(8, value.getId());
         }
      };
      this.__preparedStmtOfDeleteAllEmployers = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Has no WHERE clause, so it removes every employers row; the employees table is left
            // untouched.
            return "Delete from employers";
         }
      };
      this.__preparedStmtOfDeleteEmpById = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Same id filter as the deletion adapter, but takes a bare id, so callers need no
            // Employer object.
            return "Delete from employers where id = ?";
         }
      };
   }

   @Override
   public Object addEmployer(final Employer employer, final Continuation continuation) {
      // The true flag runs the Callable on Room's transaction dispatcher; the value returned to
      // the caller is either Unit or COROUTINE_SUSPENDED, which EmployerRepository relies on.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // If insert throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the insert back.
            EmployerDAO_Impl.this.__db.beginTransaction();

            try {
               EmployerDAO_Impl.this.__insertionAdapterOfEmployer.insert(employer);
               // Must come after the write and before endTransaction; without it endTransaction
               // would roll the write back even though no error occurred.
               EmployerDAO_Impl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EmployerDAO_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object addEmployee(final Employee employee, final Continuation continuation) {
      // Same transaction pattern as addEmployer, applied to the employees table.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            EmployerDAO_Impl.this.__db.beginTransaction();

            try {
               EmployerDAO_Impl.this.__insertionAdapterOfEmployee.insert(employee);
               EmployerDAO_Impl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EmployerDAO_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object deleteEmployer(final Employer employer, final Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            EmployerDAO_Impl.this.__db.beginTransaction();

            try {
               // handle returns the number of rows deleted; that count is discarded, so callers
               // cannot tell whether anything was removed.
               EmployerDAO_Impl.this.__deletionAdapterOfEmployer.handle(employer);
               EmployerDAO_Impl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EmployerDAO_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object updateEmployer(final Employer employer, final Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            EmployerDAO_Impl.this.__db.beginTransaction();

            try {
               // Runs the UPDATE with both id slots bound; as with delete, the affected-row count
               // is not returned.
               EmployerDAO_Impl.this.__updateAdapterOfEmployer.handle(employer);
               EmployerDAO_Impl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EmployerDAO_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object deleteAllEmployers(final Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // acquire hands out the shared compiled statement; the outer finally releases it even
            // when the transaction fails, so the next call can reuse it.
            SupportSQLiteStatement _stmt = EmployerDAO_Impl.this.__preparedStmtOfDeleteAllEmployers.acquire();

            try {
               EmployerDAO_Impl.this.__db.beginTransaction();

               try {
                  // Executes the DELETE inside the transaction; its affected-row count is
                  // discarded.
                  _stmt.executeUpdateDelete();
                  EmployerDAO_Impl.this.__db.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  EmployerDAO_Impl.this.__db.endTransaction();
               }
            } finally {
               EmployerDAO_Impl.this.__preparedStmtOfDeleteAllEmployers.release(_stmt);
            }
         }
      }, continuation);
   }

   @Override
   public Object deleteEmpById(final long id, final Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // The shared statement is acquired and the id bound on every call, before the
            // transaction begins.
            SupportSQLiteStatement _stmt = EmployerDAO_Impl.this.__preparedStmtOfDeleteEmpById.acquire();
            _stmt.bindLong(1, id);

            try {
               EmployerDAO_Impl.this.__db.beginTransaction();

               try {
                  // Deletes the matching row, if there is one; zero matches still commit without
                  // error.
                  _stmt.executeUpdateDelete();
                  EmployerDAO_Impl.this.__db.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  EmployerDAO_Impl.this.__db.endTransaction();
               }
            } finally {
               EmployerDAO_Impl.this.__preparedStmtOfDeleteEmpById.release(_stmt);
            }
         }
      }, continuation);
   }

   @Override
   public int checkCardIdExists(final String cardId) {
      // count(*) always yields exactly one row. A null cardId binds NULL, and "= NULL" is never
      // true in SQL, so null input always counts 0.
      String _sql = "Select count(*) from employers where cardId = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      if (cardId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, cardId);
      }

      // Room throws here if the calling thread is inside a suspending transaction, because this
      // query blocks the thread it runs on.
      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      // Runs on the caller's thread and blocks it until the cursor is ready; no cancellation
      // signal is passed.
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      try {
         // The fallback of 0 covers a cursor with no row; for count(*) the single row normally
         // holds the count, for example 2 when two employers share the card.
         return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
      } finally {
         // The cursor is closed and the query returned to Room's pool in finally, so neither may
         // be used after this method returns.
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public int checkServiceNumberExists(final String number) {
      // Same counting query as checkCardIdExists, on serviceNumber; a null number likewise always
      // counts 0.
      String _sql = "Select count(*) from employers where serviceNumber = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      if (number == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, number);
      }

      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      try {
         return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public Employer getEmployerByCardId(final String cardId) {
      // The query has no ORDER BY, so when several employers share a cardId, the row returned is
      // whichever SQLite yields first.
      String _sql = "Select * from employers where cardId = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      if (cardId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, cardId);
      }

      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      Employer _result;
      try {
         // Column positions are looked up by name once, before any row is read, and
         // getColumnIndexOrThrow throws if a column is missing from the result.
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
         int _cursorIndexOfServiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceNumber");
         int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
         int _cursorIndexOfFaceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUuid");
         int _cursorIndexOfIsAlcoTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlcoTest");
         int _cursorIndexOfIsTempTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isTempTest");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         // Only the first row is mapped; an empty result returns null, so callers must check for
         // it.
         if (_cursor.moveToFirst()) {
            String _tmpName;
            // Each text column may be NULL, and is then mapped to null rather than to an empty
            // string.
            if (_cursor.isNull(_cursorIndexOfName)) {
               _tmpName = null;
            } else {
               _tmpName = _cursor.getString(_cursorIndexOfName);
            }

            String _tmpServiceNumber;
            if (_cursor.isNull(_cursorIndexOfServiceNumber)) {
               _tmpServiceNumber = null;
            } else {
               _tmpServiceNumber = _cursor.getString(_cursorIndexOfServiceNumber);
            }

            String _tmpCardId;
            if (_cursor.isNull(_cursorIndexOfCardId)) {
               _tmpCardId = null;
            } else {
               _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
            }

            String _tmpFaceUuid;
            if (_cursor.isNull(_cursorIndexOfFaceUuid)) {
               _tmpFaceUuid = null;
            } else {
               _tmpFaceUuid = _cursor.getString(_cursorIndexOfFaceUuid);
            }

            boolean _tmpIsAlcoTest;
            // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
            if (_cursor.getInt(_cursorIndexOfIsAlcoTest) != 0) {
               _tmpIsAlcoTest = true;
            } else {
               _tmpIsAlcoTest = false;
            }

            boolean _tmpIsTempTest;
            if (_cursor.getInt(_cursorIndexOfIsTempTest) != 0) {
               _tmpIsTempTest = true;
            } else {
               _tmpIsTempTest = false;
            }

            long _tmpId = _cursor.getLong(_cursorIndexOfId);
            // Constructor arguments follow the insert's column order: name, serviceNumber, cardId,
            // faceUuid, isAlcoTest, isTempTest, id.
            _result = new Employer(_tmpName, _tmpServiceNumber, _tmpCardId, _tmpFaceUuid, _tmpIsAlcoTest, _tmpIsTempTest, _tmpId);
         } else {
            _result = null;
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public Employer getEmployerByFaceToken(final String faceToken) {
      // Same mapping as getEmployerByCardId, keyed on faceUuid; a null token matches nothing and
      // yields null.
      String _sql = "Select * from employers where faceUuid = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      if (faceToken == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, faceToken);
      }

      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      Employer _result;
      try {
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
         int _cursorIndexOfServiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceNumber");
         int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
         int _cursorIndexOfFaceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUuid");
         int _cursorIndexOfIsAlcoTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlcoTest");
         int _cursorIndexOfIsTempTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isTempTest");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         // With no match the result is null; with several matches only the first row is used.
         if (_cursor.moveToFirst()) {
            String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
               _tmpName = null;
            } else {
               _tmpName = _cursor.getString(_cursorIndexOfName);
            }

            String _tmpServiceNumber;
            if (_cursor.isNull(_cursorIndexOfServiceNumber)) {
               _tmpServiceNumber = null;
            } else {
               _tmpServiceNumber = _cursor.getString(_cursorIndexOfServiceNumber);
            }

            String _tmpCardId;
            if (_cursor.isNull(_cursorIndexOfCardId)) {
               _tmpCardId = null;
            } else {
               _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
            }

            String _tmpFaceUuid;
            if (_cursor.isNull(_cursorIndexOfFaceUuid)) {
               _tmpFaceUuid = null;
            } else {
               _tmpFaceUuid = _cursor.getString(_cursorIndexOfFaceUuid);
            }

            boolean _tmpIsAlcoTest;
            if (_cursor.getInt(_cursorIndexOfIsAlcoTest) != 0) {
               _tmpIsAlcoTest = true;
            } else {
               _tmpIsAlcoTest = false;
            }

            boolean _tmpIsTempTest;
            if (_cursor.getInt(_cursorIndexOfIsTempTest) != 0) {
               _tmpIsTempTest = true;
            } else {
               _tmpIsTempTest = false;
            }

            long _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result = new Employer(_tmpName, _tmpServiceNumber, _tmpCardId, _tmpFaceUuid, _tmpIsAlcoTest, _tmpIsTempTest, _tmpId);
         } else {
            _result = null;
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public List<Employer> getEmployeesWithFace() {
      // SQLite's postfix "not null" equals IS NOT NULL, so an employer whose faceUuid is an empty
      // string is still included.
      String _sql = "Select * from employers where faceUuid not null";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      List<Employer> _result;
      try {
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
         int _cursorIndexOfServiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceNumber");
         int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
         int _cursorIndexOfFaceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUuid");
         int _cursorIndexOfIsAlcoTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlcoTest");
         int _cursorIndexOfIsTempTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isTempTest");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         // The list is sized from the row count, so filling it needs no regrowth.
         _result = new ArrayList<>(_cursor.getCount());

         // moveToNext starts before the first row, so every row is mapped; no rows gives an empty
         // list, never null.
         while (_cursor.moveToNext()) {
            String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
               _tmpName = null;
            } else {
               _tmpName = _cursor.getString(_cursorIndexOfName);
            }

            String _tmpServiceNumber;
            if (_cursor.isNull(_cursorIndexOfServiceNumber)) {
               _tmpServiceNumber = null;
            } else {
               _tmpServiceNumber = _cursor.getString(_cursorIndexOfServiceNumber);
            }

            String _tmpCardId;
            if (_cursor.isNull(_cursorIndexOfCardId)) {
               _tmpCardId = null;
            } else {
               _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
            }

            String _tmpFaceUuid;
            if (_cursor.isNull(_cursorIndexOfFaceUuid)) {
               _tmpFaceUuid = null;
            } else {
               _tmpFaceUuid = _cursor.getString(_cursorIndexOfFaceUuid);
            }

            boolean _tmpIsAlcoTest;
            if (_cursor.getInt(_cursorIndexOfIsAlcoTest) != 0) {
               _tmpIsAlcoTest = true;
            } else {
               _tmpIsAlcoTest = false;
            }

            boolean _tmpIsTempTest;
            if (_cursor.getInt(_cursorIndexOfIsTempTest) != 0) {
               _tmpIsTempTest = true;
            } else {
               _tmpIsTempTest = false;
            }

            long _tmpId = _cursor.getLong(_cursorIndexOfId);
            Employer _item = new Employer(_tmpName, _tmpServiceNumber, _tmpCardId, _tmpFaceUuid, _tmpIsAlcoTest, _tmpIsTempTest, _tmpId);
            _result.add(_item);
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public Employer getEmployerById(final long id) {
      // Looks up by primary key, so at most one row matches; with no match the method returns
      // null.
      String _sql = "Select * from employers where id = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindLong(1, id);
      this.__db.assertNotSuspendingTransaction();
      RoomDatabase db = this.__db;
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      Employer _result;
      try {
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
         int _cursorIndexOfServiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceNumber");
         int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
         int _cursorIndexOfFaceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUuid");
         int _cursorIndexOfIsAlcoTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlcoTest");
         int _cursorIndexOfIsTempTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isTempTest");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         // The id lookup yields zero or one row, so moveToFirst alone decides between a mapped
         // Employer and null.
         if (_cursor.moveToFirst()) {
            String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
               _tmpName = null;
            } else {
               _tmpName = _cursor.getString(_cursorIndexOfName);
            }

            String _tmpServiceNumber;
            if (_cursor.isNull(_cursorIndexOfServiceNumber)) {
               _tmpServiceNumber = null;
            } else {
               _tmpServiceNumber = _cursor.getString(_cursorIndexOfServiceNumber);
            }

            String _tmpCardId;
            if (_cursor.isNull(_cursorIndexOfCardId)) {
               _tmpCardId = null;
            } else {
               _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
            }

            String _tmpFaceUuid;
            if (_cursor.isNull(_cursorIndexOfFaceUuid)) {
               _tmpFaceUuid = null;
            } else {
               _tmpFaceUuid = _cursor.getString(_cursorIndexOfFaceUuid);
            }

            boolean _tmpIsAlcoTest;
            if (_cursor.getInt(_cursorIndexOfIsAlcoTest) != 0) {
               _tmpIsAlcoTest = true;
            } else {
               _tmpIsAlcoTest = false;
            }

            boolean _tmpIsTempTest;
            if (_cursor.getInt(_cursorIndexOfIsTempTest) != 0) {
               _tmpIsTempTest = true;
            } else {
               _tmpIsTempTest = false;
            }

            long _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result = new Employer(_tmpName, _tmpServiceNumber, _tmpCardId, _tmpFaceUuid, _tmpIsAlcoTest, _tmpIsTempTest, _tmpId);
         } else {
            _result = null;
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public int getFacesCount() {
      // Uses the same filter as getEmployeesWithFace, so both give matching counts when read
      // against the same data.
      String _sql = "Select count(*) from employers where faceUuid not null";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public LiveData readAllData() {
      // Ordering by id keeps the list in a stable order across re-runs.
      final String _sql = "Select * from employers order by id asc";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // The LiveData watches only the employers table; the Callable runs when the LiveData becomes
      // active and again after each change to employers while it is observed. The false flag runs
      // the query outside a transaction.
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"employers"}, false, new Callable<List<Employer>>() {
         // The query is kept for the lifetime of the LiveData and released with it.
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List<Employer> call() throws Exception {
            // The same query object serves every re-run, so only the cursor is closed in the
            // finally block below.
            Cursor _cursor = DBUtil.query(EmployerDAO_Impl.this.__db, _statement, false, null);

            List<Employer> _result;
            try {
               int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
               int _cursorIndexOfServiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceNumber");
               int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
               int _cursorIndexOfFaceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUuid");
               int _cursorIndexOfIsAlcoTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlcoTest");
               int _cursorIndexOfIsTempTest = CursorUtil.getColumnIndexOrThrow(_cursor, "isTempTest");
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               _result = new ArrayList<>(_cursor.getCount());

               while (_cursor.moveToNext()) {
                  String _tmpName;
                  if (_cursor.isNull(_cursorIndexOfName)) {
                     _tmpName = null;
                  } else {
                     _tmpName = _cursor.getString(_cursorIndexOfName);
                  }

                  String _tmpServiceNumber;
                  if (_cursor.isNull(_cursorIndexOfServiceNumber)) {
                     _tmpServiceNumber = null;
                  } else {
                     _tmpServiceNumber = _cursor.getString(_cursorIndexOfServiceNumber);
                  }

                  String _tmpCardId;
                  if (_cursor.isNull(_cursorIndexOfCardId)) {
                     _tmpCardId = null;
                  } else {
                     _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
                  }

                  String _tmpFaceUuid;
                  if (_cursor.isNull(_cursorIndexOfFaceUuid)) {
                     _tmpFaceUuid = null;
                  } else {
                     _tmpFaceUuid = _cursor.getString(_cursorIndexOfFaceUuid);
                  }

                  boolean _tmpIsAlcoTest;
                  if (_cursor.getInt(_cursorIndexOfIsAlcoTest) != 0) {
                     _tmpIsAlcoTest = true;
                  } else {
                     _tmpIsAlcoTest = false;
                  }

                  boolean _tmpIsTempTest;
                  if (_cursor.getInt(_cursorIndexOfIsTempTest) != 0) {
                     _tmpIsTempTest = true;
                  } else {
                     _tmpIsTempTest = false;
                  }

                  long _tmpId = _cursor.getLong(_cursorIndexOfId);
                  Employer _item = new Employer(_tmpName, _tmpServiceNumber, _tmpCardId, _tmpFaceUuid, _tmpIsAlcoTest, _tmpIsTempTest, _tmpId);
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }
      });
   }

   @Override
   public LiveData readAllEmployees() {
      // Same LiveData pattern as readAllData, watching the employees table instead.
      final String _sql = "Select * from employees order by id asc";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"employees"}, false, new Callable<List<Employee>>() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List<Employee> call() throws Exception {
            Cursor _cursor = DBUtil.query(EmployerDAO_Impl.this.__db, _statement, false, null);

            List<Employee> _result;
            try {
               int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
               int _cursorIndexOfFaceTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "faceTemplate");
               // faceIndex is read as a nullable column, like the text and blob columns.
               int _cursorIndexOfFaceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "faceIndex");
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               _result = new ArrayList<>(_cursor.getCount());

               while (_cursor.moveToNext()) {
                  String _tmpName;
                  if (_cursor.isNull(_cursorIndexOfName)) {
                     _tmpName = null;
                  } else {
                     _tmpName = _cursor.getString(_cursorIndexOfName);
                  }

                  byte[] _tmpFaceTemplate;
                  if (_cursor.isNull(_cursorIndexOfFaceTemplate)) {
                     _tmpFaceTemplate = null;
                  } else {
                     _tmpFaceTemplate = _cursor.getBlob(_cursorIndexOfFaceTemplate);
                  }

                  Integer _tmpFaceIndex;
                  if (_cursor.isNull(_cursorIndexOfFaceIndex)) {
                     _tmpFaceIndex = null;
                  } else {
                     // Read as int and boxed, so a stored NULL stays null while any value,
                     // including 0, is kept.
                     _tmpFaceIndex = _cursor.getInt(_cursorIndexOfFaceIndex);
                  }

                  // The employees id is read as int, matching the int that the insert binds.
                  int _tmpId = _cursor.getInt(_cursorIndexOfId);
                  Employee _item = new Employee(_tmpName, _tmpFaceTemplate, _tmpFaceIndex, _tmpId);
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }
      });
   }

   public static List<Class<?>> getRequiredConverters() {
      // No type converters are declared for this DAO, so the list is empty.
      return Collections.emptyList();
   }
}
