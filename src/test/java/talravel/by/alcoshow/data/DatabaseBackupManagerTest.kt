/*
 * Tests DatabaseBackupManager's zip export and import of the employee database and the face
 * template files, through content URIs registered on the shadow content resolver. restartApp
 * clears the database singleton by reflection, so the next access opens the file again as a new
 * process would; it runs at the start of each test, after each backup or restore, and after each
 * test. One test exports, changes the data, imports and expects the old state back; the other
 * imports a non-zip and expects false and untouched data.
 */
package talravel.by.alcoshow.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import viewmodels.EmployerViewModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseBackupManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One template file per service number, e.g. 101.bin for employee 101.
     */
    private val faces = File(app.dataDir, "fsdk/faces")

    private suspend fun names() = withContext(Dispatchers.IO) {
        // Only employees with a face are listed, so both tests give theirs a face UUID.
        EmployersDatabase.getDatabase(app).employerDao().employeesWithFace.map { it.name }
    }

    /** The app restarts after a backup or a restore; the new process opens the database anew. */
    private fun restartApp() =
        EmployersDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @After
    fun leaveNoDatabase() = restartApp()

    @Test
    fun exportedBackupIsImportedBack() = runBlocking {
        restartApp() // a database opened by an earlier test in this process belongs to its app
        val viewModel = EmployerViewModel(app)
        viewModel.insert(Employer("Ivanov", "101", "0012345678", "uuid-101", true, false, 1)).join()
        faces.mkdirs()
        File(faces, "101.bin").writeText("template")
        // The document the system picker gives for "backup.zip"
        val uri = Uri.parse("content://documents/backup.zip")
        val zip = File(app.cacheDir, "backup.zip")
        val resolver = shadowOf(app.contentResolver)
        // The export writes into this file through the registered stream, and the same file is
        // read back for the import.
        resolver.registerOutputStream(uri, zip.outputStream())
        val backup = DatabaseBackupManager(app)

        assertTrue(backup.exportAllToZip(uri))
        restartApp()

        // After the backup the employee and his face are gone, and another one came.
        val after = EmployerViewModel(app)
        // The data is changed after the export, so the assertions can pass only through the
        // import.
        after.deleteAll().join()
        after.insert(Employer("Petrov", "102", null, "uuid-102", true, false, 2)).join()
        faces.deleteRecursively()

        resolver.registerInputStreamSupplier(uri) { zip.inputStream() }
        assertTrue(backup.importAllFromZip(uri))
        restartApp()
        // Only Ivanov: the import replaced the employees rather than adding Petrov to them.
        assertEquals(listOf("Ivanov"), names())
        assertEquals("template", File(faces, "101.bin").readText())
    }

    @Test
    fun fileThatIsNoBackupIsRefusedAndTheDataStays() = runBlocking {
        restartApp()
        EmployerViewModel(app).insert(Employer("Ivanov", "101", "0012345678", "uuid-101", true, false, 1)).join()
        faces.mkdirs()
        File(faces, "101.bin").writeText("template")
        val uri = Uri.parse("content://documents/notes.txt")
        // Plain text, not a zip.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { "not a backup".byteInputStream() }

        assertFalse(DatabaseBackupManager(app).importAllFromZip(uri))
        restartApp()
        // The failed import left the employee and the template as they were.
        assertEquals(listOf("Ivanov"), names())
        assertEquals("template", File(faces, "101.bin").readText())
    }
}
