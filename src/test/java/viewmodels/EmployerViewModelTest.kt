package viewmodels

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import talravel.by.alcoshow.data.Employer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // CrashHandler is not in the build yet
class EmployerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = EmployerViewModel(app)

    @Before
    fun emptyTable() = runBlocking { viewModel.deleteAll().join() }

    /** The first value the LiveData gets, waiting for the background query and the main looper. */
    private fun <T> LiveData<T>.await(): T? {
        var received = false
        var result: T? = null
        observeForever { received = true; result = it }
        val end = System.currentTimeMillis() + 5000
        while (!received && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no value", received)
        return result
    }

    private fun byUuid(uuid: String) = runBlocking { withContext(Dispatchers.IO) { viewModel.getEmployerByUuid(uuid) } }

    @Test
    fun addedEmployeeIsFoundByCardAndByUuid() {
        val ivanov = Employer("Ivanov", "101", "0012345678", "uuid-101", true, false)
        assertEquals("OK", viewModel.addEmployer(ivanov).await())

        val byCard = viewModel.getEmployerByCard("0012345678").await()
        assertEquals("Ivanov", byCard?.name)
        assertEquals("101", byUuid("uuid-101")?.serviceNumber)
        assertNull(viewModel.lookup("0099999999").await())
        assertNull(byUuid("uuid-unknown"))
    }

    @Test
    fun duplicateCardOrServiceNumberIsRefused() {
        assertEquals("OK", viewModel.addEmployer(Employer("Ivanov", "101", "0012345678", "uuid-101", true, false)).await())

        assertEquals("Card", viewModel.addEmployer(Employer("Petrov", "102", "0012345678", "uuid-102", true, false)).await())
        assertEquals("ServiceNumber", viewModel.addEmployer(Employer("Sidorov", "101", "0087654321", "uuid-103", true, false)).await())
        assertNull(byUuid("uuid-102"))
        assertNull(byUuid("uuid-103"))
        // An employer without a card is checked by the service number alone.
        assertEquals("OK", viewModel.addEmployer(Employer("Orlov", "104", null, "uuid-104", true, false)).await())
    }

    @Test
    fun deleteMissingRemovesTheListedRowsAndTheirFaceFiles() = runBlocking {
        val faces = File(app.dataDir, "fsdk/faces").apply { mkdirs() }
        for (id in 1L..3L) {
            viewModel.insert(Employer("E$id", "20$id", "card$id", "uuid$id", true, false, id)).join()
            File(faces, "20$id.bin").writeText("template")
            File(faces, "20$id.jpg").writeText("photo")
        }

        viewModel.deleteMissing(listOf(2L, 3L), faces).join()

        assertEquals("E1", byUuid("uuid1")?.name)
        assertNull(byUuid("uuid2"))
        assertNull(byUuid("uuid3"))
        assertTrue(File(faces, "201.bin").exists())
        assertFalse(File(faces, "202.bin").exists())
        assertFalse(File(faces, "203.jpg").exists())
    }
}
