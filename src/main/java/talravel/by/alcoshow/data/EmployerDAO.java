/*
 * Declares the data access operations on Employer and Employee records. The add, update and delete
 * methods take a Kotlin Continuation and return Object, which is the suspend-function shape as
 * seen from Java. Lookups and counts return their values directly, and the two read-all methods
 * return LiveData.
 */
package talravel.by.alcoshow.data;

import androidx.lifecycle.LiveData;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface EmployerDAO {

    Object addEmployer(Employer employer, Continuation continuation);

    Object addEmployee(Employee employee, Continuation continuation);

    LiveData readAllData();

    LiveData readAllEmployees();

    List<Employer> getEmployeesWithFace();

    int getFacesCount();

    Object updateEmployer(Employer employer, Continuation continuation);

    Object deleteEmployer(Employer employer, Continuation continuation);

    Object deleteAllEmployers(Continuation continuation);

    Object deleteEmpById(long id, Continuation continuation);

    Employer getEmployerByFaceToken(String faceToken);

    Employer getEmployerById(long id);

    Employer getEmployerByCardId(String cardId);

    int checkCardIdExists(String cardId);

    int checkServiceNumberExists(String serviceNumber);
}
