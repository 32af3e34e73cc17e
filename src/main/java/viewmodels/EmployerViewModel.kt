/*
 * Runs the screens' employer reads and writes on Dispatchers.IO in viewModelScope. Results come
 * back either as LiveData filled by postValue or as the launched Job, so the work stops when the
 * view model is cleared. The few look-ups that return directly block the caller and belong off the
 * main thread. Many methods are other names for the same call, and deletions remove an employer's
 * face files before its row.
 */
package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.data.EmployerRepository
import talravel.by.alcoshow.data.EmployersDatabase
import java.io.File

/**
 * The employers of the Room database for the screens: look-ups by card and by face uuid, adding
 * with the duplicate checks, sync inserts and deletions together with each employer's face files
 * (<serviceNumber>.jpg and .bin in the faces folder).
 */
class EmployerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository =
        EmployerRepository(EmployersDatabase.getDatabase(application).employerDao())

    /** The employer chosen on the current screen. */
    private var selected = MutableLiveData<Employer?>()

    /**
     * The setter swaps the holder itself, not its value: observers of the earlier holder see no
     * later changes, and getEmployer returns whichever holder is current at the moment it is
     * called.
     */
    var value: MutableLiveData<Employer?>
        get() = selected
        set(holder) { selected = holder }

    fun setSelectedEmployer(holder: MutableLiveData<Employer?>) { selected = holder }

    fun setEmployer(holder: MutableLiveData<Employer?>) { selected = holder }

    fun setCurrentEmployer(holder: MutableLiveData<Employer?>) { selected = holder }

    fun getEmployer(): LiveData<Employer?> = selected

    /** All employers ordered by id, updated on every change of the table. */
    @Suppress("UNCHECKED_CAST")
    val employers: LiveData<List<Employer>> = repository.readAllData as LiveData<List<Employer>>

    fun employers() = employers

    fun getAllEmployers() = employers

    /** Employers that have a face uuid; blocks, so it is called off the main thread. */
    fun getEmployeesWithFace(): List<Employer> = repository.employeesWithFace

    /** The employer with this card, or null when there is none. */
    fun getEmployerByCard(cardId: String): LiveData<Employer?> {
        // A fresh holder per call, with no value until the look-up finishes; it then receives the
        // employer or null, once.
        val result = MutableLiveData<Employer?>()
        viewModelScope.launch(Dispatchers.IO) { result.postValue(repository.getEmployerByCard(cardId)) }
        return result
    }

    fun employerByCard(cardId: String) = getEmployerByCard(cardId)

    fun lookup(cardId: String) = getEmployerByCard(cardId)

    fun getEmployer(cardId: String) = getEmployerByCard(cardId)

    /** The employer with this face uuid; blocks, so it is called from the recognition coroutines. */
    fun getEmployerByUuid(uuid: String): Employer? = repository.getEmployerByFaceToken(uuid)

    fun findByUuid(uuid: String) = getEmployerByUuid(uuid)

    fun onRecognized(uuid: String) = getEmployerByUuid(uuid)

    /** Adds the employer unless its card or service number is taken: "OK", "Card" or "ServiceNumber". */
    fun addEmployer(employer: Employer): LiveData<String> {
        val result = MutableLiveData<String>()
        viewModelScope.launch(Dispatchers.IO) {
            // The card is checked first, so an employer whose card and service number are both
            // taken gets "Card".
            result.postValue(
                when {
                    repository.checkCardIdExists(employer.cardId) -> "Card"
                    repository.checkServiceNumberExists(employer.serviceNumber) -> "ServiceNumber"
                    else -> {
                        repository.addEmployer(employer)
                        "OK"
                    }
                }
            )
        }
        return result
    }

    /** Updates the employer; a changed service number (needToRemove) must not be taken: "OK" or "ServiceNumber". */
    fun updateEmployer(employer: Employer, needToRemove: Boolean): LiveData<String> {
        val result = MutableLiveData<String>()
        viewModelScope.launch(Dispatchers.IO) {
            // Without needToRemove the service number is not checked; with it, an existing number
            // stops the update and posts "ServiceNumber".
            if (needToRemove && repository.checkServiceNumberExists(employer.serviceNumber)) {
                result.postValue("ServiceNumber")
            } else {
                repository.updateEmployer(employer)
                result.postValue("OK")
            }
        }
        return result
    }

    /** Writes the employer, replacing the row with the same id (the sync). */
    fun insert(employer: Employer): Job = viewModelScope.launch(Dispatchers.IO) {
        // No card or service-number checks are made here, unlike addEmployer.
        repository.addEmployer(employer)
    }

    fun deleteEmployer(employer: Employer, facesDir: File): Job = viewModelScope.launch(Dispatchers.IO) {
        // The files go first and the row second, both within one coroutine.
        deleteFaceFiles(employer, facesDir)
        repository.deleteEmployer(employer)
    }

    /** Deletes the employers with these ids (gone from the server) and their face files. */
    fun deleteMissing(ids: List<Long>, facesDir: File): Job = viewModelScope.launch(Dispatchers.IO) {
        // Each id is handled in turn inside one coroutine; an id with no row is still passed to
        // deleteEmplById and touches no files.
        for (id in ids) {
            // The row has to be read before it is deleted, since its service number names the
            // files.
            repository.getEmployerById(id)?.let { deleteFaceFiles(it, facesDir) }
            repository.deleteEmplById(id)
        }
    }

    fun cleanUp(ids: List<Long>, facesDir: File) = deleteMissing(ids, facesDir)

    fun deleteAll(): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteAllEmployers()
    }

    fun clearAll() = deleteAll()

    private fun deleteFaceFiles(employer: Employer, facesDir: File) {
        // File.delete returns false for a missing file without throwing, so an employer without
        // face files is removed all the same; service number 123 removes 123.jpg and 123.bin.
        File(facesDir, "${employer.serviceNumber}.jpg").delete()
        File(facesDir, "${employer.serviceNumber}.bin").delete()
    }
}
