package talravel.by.alcoshow.data;

import androidx.lifecycle.LiveData;

import c9.x_2;

import g9.d_2;

import h9.b_2;

import java.util.List;

import app.util.l_2;

public final class EmployerRepository {
   private final EmployerDAO employerDAO;
   private final LiveData employees;
   private final LiveData readAllData;

   public EmployerRepository(EmployerDAO employerDAO) {
      super();
      l_2.f(employerDAO, "employerDAO");
      this.employerDAO = employerDAO;
      // Both LiveData objects are created once here, and every caller of the getters shares them.
      this.readAllData = employerDAO.readAllData();
      this.employees = employerDAO.readAllEmployees();
   }

   public final Object addEmployer(Employer employer, d_2 continuation) {
      Object result = this.employerDAO.addEmployer(employer, continuation);
      // The DAO result is returned unchanged only when it is the same object as b_2.c(). Any other
      // value is replaced by x_2.a.
      return result == b_2.c() ? result : x_2.a;
   }

   public final Object addEmployee(Employee employee, d_2 continuation) {
      Object result = this.employerDAO.addEmployee(employee, continuation);
      return result == b_2.c() ? result : x_2.a;
   }

   public final Object deleteEmployer(Employer employer, d_2 continuation) {
      Object result = this.employerDAO.deleteEmployer(employer, continuation);
      return result == b_2.c() ? result : x_2.a;
   }

   public final Object updateEmployer(Employer employer, d_2 continuation) {
      Object result = this.employerDAO.updateEmployer(employer, continuation);
      return result == b_2.c() ? result : x_2.a;
   }

   public final Object deleteAllEmployers(d_2 continuation) {
      Object result = this.employerDAO.deleteAllEmployers(continuation);
      return result == b_2.c() ? result : x_2.a;
   }

   /**
    * The row is deleted from the employers table.
    */
   public final Object deleteEmplById(long id, d_2 continuation) {
      Object result = this.employerDAO.deleteEmpById(id, continuation);
      return result == b_2.c() ? result : x_2.a;
   }

   public final boolean checkServiceNumberExists(String number) {
      boolean exists = false;
      boolean isEmpty;
      // A null or empty number returns false without running a query.
      if (number != null && number.length() != 0) {
         isEmpty = false;
      } else {
         isEmpty = true;
      }

      if (isEmpty) {
         return false;
      } else {
         boolean hasRows;
         // The result is true when one or more employers have this number.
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
      // A null or empty cardId returns false without running a query.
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

   /**
    * Unlike checkCardIdExists, this queries even an empty cardId, and the result is null when no
    * employer has it.
    */
   public final Employer getEmployerByCard(String cardId) {
      l_2.f(cardId, "cardId");
      return this.employerDAO.getEmployerByCardId(cardId);
   }

   public final Employer getEmployerByFaceToken(String faceToken) {
      l_2.f(faceToken, "faceToken");
      return this.employerDAO.getEmployerByFaceToken(faceToken);
   }

   public final LiveData getReadAllData() {
      return this.readAllData;
   }

   public final LiveData getEmployees() {
      return this.employees;
   }

   public final List<Employer> getEmployeesWithFace() {
      return this.employerDAO.getEmployeesWithFace();
   }

   public final Employer getEmployerById(long id) {
      return this.employerDAO.getEmployerById(id);
   }

   public final int getFacesCount() {
      return this.employerDAO.getFacesCount();
   }
}
