/*
 * Tests the employee list and its add, edit, delete, delete-all, card-reader and server-sync
 * screens through AdminRig. Before each test two employees, ids 1 and 2 with service numbers 101
 * and 102, are written to the database. Screens are driven by their visible labels and hints, and
 * the database is checked through the DAO on the IO dispatcher. Face data lands in the faces
 * folder as files named by service number, for example "103.bin" and "103.jpg". Since the JVM
 * camera gives no frames, photos are put straight into the screen's private field by reflection.
 */
package talravel.by.alcoshow.fragments

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import res.R
import standin.devices.CardReaderStandIn
import standin.devices.LineDevice
import standin.server.SkudServer
import talravel.by.alcoshow.data.EmployerDAO
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.data.EmployersDatabase
import viewmodels.EmployerViewModel
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EmployeeScreensTest {
    private val rig = AdminRig()

    @After
    fun stop() = rig.stop()
    /**
     * Folder the app keeps face files in; the tests check files in it by service number.
     */
    private val faces = File(rig.app.dataDir, "fsdk/faces")

    @Before
    fun start() {
        // join blocks until each insert is done, so the list already holds both rows when a test
        // opens it.
        runBlocking {
            val employers = EmployerViewModel(rig.app)
            employers.insert(Employer("Ivanov Ivan", "101", "0000000101", null, true, false, 1)).join()
            employers.insert(Employer("Petrov Petr", "102", "0000000102", null, true, false, 2)).join()
        }
    }

    private fun openList() {
        rig.start()
        rig.drawer(R.id.employersFragment)
        // The list counts as open only once both seeded rows are in the adapter.
        rig.waitUntil { rows().adapter!!.itemCount == 2 }
    }

    private fun rows() = rig.view<RecyclerView>(R.id.list_view)

    /**
     * Runs the query on Dispatchers.IO and blocks the test until it returns.
     */
    private fun <T> dao(query: EmployerDAO.() -> T) = runBlocking {
        withContext(Dispatchers.IO) { EmployersDatabase.getDatabase(rig.app).employerDao().query() }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rig.idle()
    }

    /** The screen's view that shows this label or hint. */
    private fun <T : TextView> labelled(label: String): T {
        // Walks the whole view tree and keeps every TextView whose text or hint equals the label;
        // EditText counts too, being a TextView.
        fun find(view: View): List<View> = if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else listOfNotNull(view.takeIf { it is TextView && (it.text.toString() == label || it.hint?.toString() == label) })
        @Suppress("UNCHECKED_CAST")
        return find(rig.screen().requireView()).single() as T
    }

    private fun tap(label: String) {
        labelled<TextView>(label).performClick()
        rig.idle()
    }

    /**
     * getDeclaredField looks only at the screen's own class, not its superclasses, and
     * isAccessible opens private fields.
     */
    private fun field(name: String) = rig.screen().javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The photo taken on the form's camera: the take-photo button shows the camera, the capture button asks
     * for its next frame, the done button goes back to the form.
     */
    private fun takePhoto(open: String, captureRequested: String, photo: Bitmap) {
        tap(open)
        // The form's scroll view is GONE while the camera is shown.
        assertEquals(View.GONE, rig.view<View>(R.id.scroll_view).visibility)
        tap("Снимок")
        // The add screen and the update screen use different field names for the capture request,
        // so the caller passes one.
        assertEquals(true, field(captureRequested).get(rig.screen()))
        // Robolectric's camera gives no frames, so the captured picture is put where the analyzer puts it.
        field("faceBitmap").set(rig.screen(), photo)
        tap("Готово")
        assertEquals(View.VISIBLE, rig.view<View>(R.id.scroll_view).visibility)
    }

    /** The add screen filled in and saved, with the photo taken on its camera. */
    private fun add(name: String, number: String, card: String, photo: Bitmap) {
        // Opens a fresh add form from the list, so add assumes the list screen is showing.
        rig.click(R.id.add_button)
        labelled<EditText>("ФИО").setText(name)
        labelled<EditText>("Табельный номер").setText(number)
        labelled<EditText>("Номер карты").setText(card)
        takePhoto("Сфотографировать", "capturePending", photo)
        // Saving does not wait: callers check the screen afterwards with waitUntil or settle.
        tap("Сохранить")
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's screen: Robolectric's default is shorter than two rows
    fun searchFiltersTheList() {
        openList()
        rig.waitUntil { rows().findViewHolderForAdapterPosition(0) != null }
        // Both rows are laid out at once, which needs the taller screen from the qualifier.
        assertEquals(2, rows().childCount) // both rows shown at once

        // The lowercase query still finds "Petrov Petr", so the filter ignores case.
        rig.view<SearchView>(R.id.search_view).setQuery("petr", false)
        rig.idle()

        assertEquals(1, rows().adapter!!.itemCount)
        rig.waitUntil { rows().findViewHolderForAdapterPosition(0) != null }
        assertEquals("Petrov Petr", rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.primaryText).text)
    }

    @Test
    fun employeeAddedWithPhotoAndDuplicateCardOrNumberRefused() {
        openList()

        add("Sidorov Sidor", "103", "0000000103", face(1))
        rig.waitUntil { rig.screen() is EmployersFragment && rows().adapter!!.itemCount == 3 }

        // A face id is stored with the row and the files are named by the service number 103.
        assertNotNull(dao { getEmployerByCardId("0000000103") }!!.faceUuid)
        assertTrue(File(faces, "103.bin").exists() && File(faces, "103.jpg").exists())

        // Card "0000000101" already belongs to Ivanov, so the save is refused: the form stays,
        // Ivanov keeps the card and 104 is not stored.
        add("Orlov Oleg", "104", "0000000101", face(2))
        rig.settle()

        assertTrue(rig.screen() is AddEmployerFragment)
        assertEquals("Ivanov Ivan", dao { getEmployerByCardId("0000000101") }!!.name)
        assertEquals(0, dao { checkServiceNumberExists("104") })

        labelled<EditText>("Номер карты").setText("0000000104")
        // Card 104 is now free but number 102 is Petrov's, so this save is refused too.
        labelled<EditText>("Табельный номер").setText("102")
        tap("Сохранить")
        rig.settle()
        assertTrue(rig.screen() is AddEmployerFragment)
        assertNull(dao { getEmployerByCardId("0000000104") })
    }

    @Test
    fun cardFromTheReaderFillsTheForm() {
        val reader = CardReaderStandIn()
        LineDevice.attach("/dev/ttyS2", reader)
        try {
            openList()
            rig.click(R.id.add_button)
            rig.click(R.id.attach_btn)
            val dialog = ShadowDialog.getLatestDialog()

            // The form's card field must end up holding "0012345678" from the card the reader
            // presents.
            reader.present(1, byteArrayOf(0x00, 0xBC.toByte(), 0x61, 0x4E))

            // The attach dialog closes by itself once a card is read.
            rig.waitUntil { !dialog.isShowing }
            assertEquals("0012345678", rig.view<EditText>(R.id.input_one).text.toString())
        } finally {
            LineDevice.detach("/dev/ttyS2")
        }
    }

    @Test
    fun photoWithoutFaceOrWithAKnownFaceIsRefused() {
        openList()
        add("Sidorov Sidor", "103", "0000000103", face(1))
        rig.waitUntil { rig.screen() is EmployersFragment }

        // A blank 96 by 96 bitmap has no face, so saving is refused.
        add("Orlov Oleg", "104", "0000000104", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888))
        rig.settle()
        assertTrue(rig.screen() is AddEmployerFragment)

        // Back leaves the refused form, so the next add opens a new one.
        rig.main.onBackPressedDispatcher.onBackPressed()
        // face(1) is the face already stored for Sidorov, so it is refused as a known face.
        add("Orlov Oleg", "104", "0000000104", face(1))
        rig.settle()
        assertTrue(rig.screen() is AddEmployerFragment)
        assertEquals(0, dao { checkServiceNumberExists("104") })
    }

    @Test
    fun employeeEditedAndDeleted() {
        openList()
        rig.waitUntil { rows().findViewHolderForAdapterPosition(0) != null }
        // Row 0 is Ivanov (id 1), as the form's fields confirm.
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        rig.idle()
        assertTrue(rig.screen() is UpdateEmployerFragment)
        assertEquals("0000000101", labelled<EditText>("Номер карты").text.toString())
        assertEquals("101", labelled<EditText>("Табельный номер").text.toString())
        assertEquals("Ivanov Ivan", labelled<EditText>("ФИО").text.toString())

        labelled<EditText>("ФИО").setText("Ivanov Ivan Jr")
        takePhoto("Сменить фото", "captureRequested", face(5))
        tap("Сохранить")
        rig.waitUntil { rig.screen() is EmployersFragment }
        assertEquals("Ivanov Ivan Jr", dao { getEmployerById(1) }!!.name)
        assertNotNull(dao { getEmployerById(1) }!!.faceUuid)
        // The new photo's template is saved under his service number 101.
        assertTrue(File(faces, "101.bin").exists())

        rig.waitUntil { rows().findViewHolderForAdapterPosition(0) != null }
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        rig.idle()
        tap("Удалить")
        confirm()
        rig.waitUntil { rig.screen() is EmployersFragment && rows().adapter!!.itemCount == 1 }
        assertNull(dao { getEmployerById(1) })
        // Deleting the employee also removes his face file.
        assertFalse(File(faces, "101.bin").exists())
    }

    @Test
    fun deleteAllEmptiesTheListAndTheFacesFolder() {
        // A face file made by the test must be gone with the whole folder afterwards.
        faces.mkdirs()
        File(faces, "101.bin").writeText("template")
        openList()

        rig.click(R.id.delete_btn)
        confirm()

        rig.waitUntil { rows().adapter!!.itemCount == 0 }
        assertFalse(faces.exists())
        assertNull(dao { getEmployerById(2) })
    }

    @Test
    fun syncFillsTheListFromTheServer() {
        // Each photo is a JPEG at quality 95, Base64-encoded with no line breaks.
        fun photo(seed: Int) = ByteArrayOutputStream().also { face(seed).compress(Bitmap.CompressFormat.JPEG, 95, it) }
            .toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        val list = JSONArray()
        for ((id, name) in listOf(11 to "Kozlov Kirill", 12 to "Zaitsev Zakhar")) {
            // The id gives the other values: 12 gives service number "212" and card "0000000212".
            list.put(JSONObject().put("i", id).put("tn", "2$id").put("c", "00000002$id").put("f", name)
                .put("p", "").put("d", "").put("ta", 1).put("tt", 0).put("l", photo(id)))
        }
        val file = File(rig.app.cacheDir, "employees.json").apply { writeText(list.toString()) }
        val server = SkudServer(0, file, true).start()
        // commit writes synchronously, so the app sees the server address when the list opens.
        rig.settings.edit().putString("skud_uri", server.address()).commit()
        File(faces.apply { mkdirs() }, "101.bin").writeText("template")
        openList()

        rig.click(R.id.sync_btn)
        confirm()

        rig.waitUntil(20_000) {
            // The sync replaces the local list: ids 1 and 2 are gone, and "212.bin" is the last
            // face written for the second server row.
            rows().adapter!!.itemCount == 2 && dao { getEmployerById(1) } == null && File(faces, "212.bin").exists()
        }
        assertFalse(File(faces, "101.bin").exists())
        assertEquals("Kozlov Kirill", dao { getEmployerById(11) }!!.name)
        assertNotNull(dao { getEmployerById(12) }!!.faceUuid)
        server.stop()
    }
}
