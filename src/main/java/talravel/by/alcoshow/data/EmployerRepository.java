/*
 * Wraps EmployerDAO for the rest of the app. Suspending writes pass straight through to the DAO,
 * blocking lookups run on the caller's thread, and the two LiveData streams are fetched once in
 * the constructor and handed out as the same objects each time. The exists checks skip the query
 * for null or empty input and turn a row count into a boolean.
 */
package talravel.by.alcoshow.data;

import androidx.lifecycle.LiveData;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EmployerRepository {
   private final EmployerDAO employerDAO;
   private final LiveData employees;
   private final LiveData readAllData;

   public EmployerRepository(EmployerDAO employerDAO) {
      super();
      Intrinsics.checkNotNullParameter(employerDAO, "employerDAO");
      this.employerDAO = employerDAO;
      // Created once here, so every caller of getReadAllData and getEmployees observes the same
      // LiveData instead of opening a new query.
      this.readAllData = employerDAO.readAllData();
      this.employees = employerDAO.readAllEmployees();
   }

   public final Object addEmployer(Employer employer, Continuation continuation) {
      Object result = this.employerDAO.addEmployer(employer, continuation);
      // The DAO result is returned unchanged only when it is COROUTINE_SUSPENDED. Any other value
      // is replaced by Unit.INSTANCE.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final Object addEmployee(Employee employee, Continuation continuation) {
      // Same pass-through as addEmployer: only COROUTINE_SUSPENDED is returned unchanged, and
      // anything else becomes Unit.
      Object result = this.employerDAO.addEmployee(employee, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final Object deleteEmployer(Employer employer, Continuation continuation) {
      Object result = this.employerDAO.deleteEmployer(employer, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final Object updateEmployer(Employer employer, Continuation continuation) {
      Object result = this.employerDAO.updateEmployer(employer, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final Object deleteAllEmployers(Continuation continuation) {
      Object result = this.employerDAO.deleteAllEmployers(continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final Object deleteEmplById(long id, Continuation continuation) {
      Object result = this.employerDAO.deleteEmpById(id, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public final boolean checkServiceNumberExists(String number) {
      boolean exists = false;
      boolean isEmpty;
      // Null or empty input returns false without touching the database; for example "" gives
      // false, while "A12" gives true only if at least one employers row has that service number.
      if (number != null && number.length() != 0) {
         isEmpty = false;
      } else {
         isEmpty = true;
      }

      if (isEmpty) {
         return false;
      } else {
         boolean hasRows;
         // Runs on the calling thread; a count of 1 or more means the number exists.
         if (this.employerDAO.checkServiceNumberExists(number) > 0) {
            hasRows = true;
         } else {
            hasRows = exists;
         }

         if (hasRows) {
            exists = true;
         }

         return exists;
      }
   }

   public final boolean checkCardIdExists(String cardId) {
      boolean exists = false;
      boolean isEmpty;
      // Same rule as checkServiceNumberExists: null or empty cardId returns false at once, and
      // otherwise a row count above 0 gives true.
      if (cardId != null && cardId.length() != 0) {
         isEmpty = false;
      } else {
         isEmpty = true;
      }

      if (isEmpty) {
         return false;
      } else {
         boolean hasRows;
         if (this.employerDAO.checkCardIdExists(cardId) > 0) {
            hasRows = true;
         } else {
            hasRows = exists;
         }

         if (hasRows) {
            exists = true;
         }

         return exists;
      }
   }

   public final Employer getEmployerByCard(String cardId) {
      // A null cardId throws here, before the DAO is reached.
      Intrinsics.checkNotNullParameter(cardId, "cardId");
      return this.employerDAO.getEmployerByCardId(cardId);
   }

   public final Employer getEmployerByFaceToken(String faceToken) {
      // A null faceToken throws here, before the DAO is reached.
      Intrinsics.checkNotNullParameter(faceToken, "faceToken");
      return this.employerDAO.getEmployerByFaceToken(faceToken);
   }

   public final LiveData getReadAllData() {
      return this.readAllData;
   }

   public final LiveData getEmployees() {
      return this.employees;
   }

   public final List<Employer> getEmployeesWithFace() {
      // Blocks the calling thread; the list may be empty but is not null.
      return this.employerDAO.getEmployeesWithFace();
   }

   public final Employer getEmployerById(long id) {
      // Returns null when no employer has this id.
      return this.employerDAO.getEmployerById(id);
   }

   public final int getFacesCount() {
      return this.employerDAO.getFacesCount();
   }
}
