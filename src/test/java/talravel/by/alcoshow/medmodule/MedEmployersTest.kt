/*
 * Checks the employees screen against a local SkudServer that serves a JSON file written by the
 * test. Sync should fill the list and the database, and enrol a face only for the employee with a
 * photo. Delete all should then remove the rows, the list and the face files. The file, server and
 * rig are made per test and removed in tearDown.
 */
package talravel.by.alcoshow.medmodule

import android.graphics.Bitmap
import android.util.Base64
import androidx.recyclerview.widget.RecyclerView
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import res.R
import standin.server.SkudServer
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.data.EmployersDatabase
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class MedEmployersTest {
    private val rig = MedRig()
    private val employees = File.createTempFile("employees", ".json")
    private lateinit var server: SkudServer

    @After
    fun tearDown() {
        rig.stop()
        server.stop()
        employees.delete()
    }

    /** A 64x64 picture with texture, as JPEG in base64. */
    private fun photo(): String {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        // Pixel it lies at row it / 64 and column it % 64, and the parity of their sum picks the
        // colour: pixel 0 (0,0) is dark, pixels 1 (0,1) and 64 (1,0) are light, giving a one-pixel
        // checkerboard.
        bitmap.setPixels(IntArray(64 * 64) { if ((it / 64 + it % 64) % 2 == 0) 0xFF203040.toInt() else 0xFFC0D0E0.toInt() }, 0, 64, 0, 0, 64, 64)
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg)
        // NO_WRAP keeps the Base64 free of line breaks inside the JSON string.
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * For id 1, "c" is "000000001", the key stored() looks rows up by; "tn" 101 matches the face
     * file 101.bin checked below.
     */
    private fun employee(id: Int, name: String, tn: String, photo: String) = JSONObject().put("i", id).put("f", name)
        .put("tn", tn).put("c", "00000000$id").put("p", "").put("d", "").put("ta", 1).put("tt", 0).put("l", photo)

    @Test
    fun syncOverMutualTlsFillsTheListAndEnrolsTheFacesAndDeleteAllEmptiesIt() {
        employees.writeText(JSONArray().put(employee(1, "Ivanov", "101", photo())).put(employee(2, "Petrov", "102", "")).toString())
        server = SkudServer(0, employees, true).also { it.start() }
        rig.settings.edit().putString("skud_uri", server.address()).commit()
        rig.start()
        rig.waitForScreen(R.id.medAuthFragment)
        rig.drawer(R.id.medEmployersFragment)
        rig.waitForScreen(R.id.medEmployersFragment)

        rig.click(R.id.sync_btn)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val list = rig.view<RecyclerView>(R.id.list_view)
        val dao = EmployersDatabase.getDatabase(DeviceRig.context).employerDao()
        fun stored() = runBlocking(Dispatchers.IO) { dao.getEmployerByCardId("000000001") to dao.getEmployerByCardId("000000002") }
        // Also waiting for isSyncRunning to be false keeps the face checks from running mid-sync;
        // 15 s allows for the whole sync.
        waitFor(15000) { list.adapter?.itemCount == 2 && stored().second != null && !MainActivity.isSyncRunning }

        val (ivanov, petrov) = stored()
        assertNotNull(ivanov!!.faceUuid) // enrolled from the photo
        assertNull(petrov!!.faceUuid)
        assertTrue(File(rig.activity.applicationInfo.dataDir, "fsdk/faces/101.bin").isFile)
        assertEquals("/getemployeesmt", server.requests().first().path)

        // Delete all: the list, the rows and the face files go.
        rig.click(R.id.delete_btn)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter?.itemCount == 0 }
        assertNull(stored().first)
        // The faces folder itself is gone, not just 101.bin.
        assertTrue(!File(rig.activity.applicationInfo.dataDir, "fsdk/faces").exists())
    }
}
