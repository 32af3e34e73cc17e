/*
 * Drives the app through its paid identification paths and checks which employee each breath test
 * is stored for. Every test starts from FlowRig.newProcess, puts employees and settings in place,
 * starts the app, brings in a tester or blocker, and waits on the navigation destination before it
 * acts. breathStored then finishes the test flow and returns the first stored SKUD event. The face
 * test also swaps the camera's image analysis for one it can feed, and frame turns bitmaps into
 * analyzer frames. After each test FlowRig.stop runs and the USB line is detached.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.lifecycle.ViewModelProvider
import app.core.CameraController
import app.bluetooth.DeviceRig
import app.bluetooth.DeviceRig.waitFor
import app.bluetooth.ShadowUsbLine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R
import standin.devices.BlockerStandIn
import standin.devices.E200StandIn
import standin.devices.LineDevice
import standin.server.SkudServer
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.fragments.FlowRig.destination
import viewmodels.EmployerViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLine::class])
class PaidIdentificationTest {
    @Before
    fun newProcess() = FlowRig.newProcess()

    /**
     * Every test here uses this one USB path. It is detached after each test, including tests that
     * attached nothing to it, so no device stays on it for the next test.
     */
    private val usb = "/dev/bus/usb/003/007"

    @After
    fun stop() {
        FlowRig.stop()
        LineDevice.detach(usb)
    }

    /** The test screen opens, a breath, and the SKUD event the app stores for it. */
    private fun breathStored(blow: () -> Unit): JSONObject {
        // Each wait gives up after 15 s. The breath is given only once the test screen is the
        // destination and a further second has passed.
        waitFor(15000) { destination == R.id.nav_alco }
        DeviceRig.pass(1000)
        blow()
        waitFor(15000) { FlowRig.fragment<AlcoFragment>().binding.valueText.text.isNotEmpty() }
        DeviceRig.pass(500)
        // Results are kept in the skud_results preferences under results, as a JSON array of event
        // arrays. With nothing stored, the default [] parses to an empty array and getJSONArray(0)
        // throws, which fails the test.
        val stored = JSONArray(FlowRig.app.getSharedPreferences("skud_results", Context.MODE_PRIVATE).getString("results", "[]"))
        // Only the first event of the first group is read, and each test here gives a single
        // breath in its own process.
        return stored.getJSONArray(0).getJSONObject(0)
    }

    /**
     * The same six bytes go to the blocker in both blocker tests.
     */
    private val address = byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x00, 0x00)

    /** Card and face identification are paid functions; the licence server refuses them. */
    @Test
    fun cardLoginAndFaceRecognitionAreRefusedWhileTheLicenceServerRefuses() {
        // runBlocking with join makes the insert finish before the app starts. The employee with
        // card 0012345678 and id 7 is therefore in the database when the card is typed.
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        // The blocker reports that a test is due: the app opens the identification screen.
        val blocker = BlockerStandIn(address, "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        // Bluetooth and location are turned on before start, so the blocker's advertising can be
        // found.
        FlowRig.radiosOn()
        FlowRig.settings("blocker_sw" to true, "recognition_switch" to true, "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        val screen = FlowRig.fragment<AuthFragment>().requireView()
        DeviceRig.pass(500)

        // Recognition is switched on but not offered: the screen shows neither recognition nor card login.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recognitionLayout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cardAuthCard).visibility)
        // A card typed in by the reader finds the employee, and the login is refused.
        screen.findViewById<EditText>(R.id.cardIdReader).setText("0012345678")
        waitFor(15000) { FlowRig.texts().contains(FlowRig.app.getString(R.string.function_not_paid)) }
        // The refusal leaves the app on the identification screen instead of moving on to the
        // test.
        assertEquals(R.id.nav_identification, destination)
    }

    /** Card identification on the blocker's identification screen, paid for: the card held to the reader starts the blocker's test for that employee. */
    @Test
    fun cardOnTheBlockersIdentificationScreenStartsItsTestWithThatEmployeeInTheStoredResult() {
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        val blocker = BlockerStandIn(address, "1", "12345678", ByteArray(8)).apply { flags = 0x10000400 }
        FlowRig.radiosOn()
        // skud_uri is set in each test whose stored SKUD event is read back; no server is started
        // at this address here.
        FlowRig.settings("skud_uri" to "127.0.0.1:8443", "blocker_sw" to true, "change_mode_switch" to true)
        FlowRig.start()
        // cardAuth is made paid only here, after start. Apart from this line and the SKUD address,
        // the setup matches the refusing test, where the card view stays gone.
        FlowRig.paidAfterEachAnswer("cardAuth")
        FlowRig.advertise(DeviceRig.bleDevice("AA:BB:CC:DD:EE:01", "Mars-B 0042", blocker))
        waitFor(15000) { destination == R.id.nav_identification }
        val screen = FlowRig.fragment<AuthFragment>().requireView()
        waitFor(15000) { screen.findViewById<View>(R.id.cardAuthCard).isShown }
        FlowRig.testerCheckAnswered()

        screen.findViewById<EditText>(R.id.cardIdReader).setText("0012345678") // the card reader types it in
        // The blocker is given a breath of 0.05. The stored event carries the typed card and the
        // id 7 given to the employee at insert.
        val event = breathStored { blocker.blow(0.05) }
        assertEquals("0012345678", event.getString("card"))
        assertEquals(7, event.getInt("id"))
    }

    /** Card identification on the home screen, paid for (set by the test after each answer of the licence check). */
    @Test
    fun cardOnTheHomeScreenStartsTheTestWithThatEmployeeInTheStoredResult() {
        runBlocking { EmployerViewModel(FlowRig.app).insert(Employer("Ivanov", "101", "0012345678", null, true, false, 7)).join() }
        val tester = E200StandIn()
        // Here the tester comes over USB on the shared path, and there is no radiosOn call.
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        FlowRig.settings("skud_uri" to "127.0.0.1:8443", "change_mode_switch" to true)
        FlowRig.start()
        FlowRig.paidAfterEachAnswer("cardAuth")
        tester.tester.ready()
        // The wait needs both the home destination and the card view shown, since the card view
        // shows only with the paid answer.
        waitFor(15000) { destination == R.id.nav_main && FlowRig.fragment<NewHomeFragment>().binding.cardAuthView.isShown }
        FlowRig.testerCheckAnswered()

        FlowRig.fragment<NewHomeFragment>().binding.cardIdReader.setText("0012345678")
        val event = breathStored { tester.tester.blow(0.0) }
        assertEquals("0012345678", event.getString("card"))
        assertEquals(7, event.getInt("id"))
    }

    /**
     * Face identification on the home screen, paid for (set by the test after each answer of the licence check): the
     * face of an employee whom the SKUD sync enrolled with a photo starts the test for them; a stranger's starts none.
     */
    @Test
    @Config(shadows = [ShadowUsbLine::class, ShadowMatrixBitmap::class])
    fun enrolledFaceOnTheHomeScreenStartsTheTestForThatEmployeeAndAStrangersFaceIsRefused() {
        // The picture is scaled to 720 by 720 without filtering. The same picture is both the
        // enrolled photo and, later, the face shown for the match.
        val enrolled = Bitmap.createScaledBitmap(face(3), 720, 720, false) // a camera frame's size
        val photo = ByteArrayOutputStream().also { enrolled.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val employees = File.createTempFile("employees", ".json").apply {
            // The employee record uses the server's short keys as they stand. i is 5, the id the
            // stored event must carry, and l holds the JPEG photo in Base64.
            writeText("[" + JSONObject().put("i", 5).put("tn", "105").put("c", "0012345605").put("f", "Sidorov")
                .put("p", "").put("d", "").put("ta", 1).put("tt", 0).put("l", Base64.encodeToString(photo, Base64.DEFAULT)) + "]")
        }
        val skud = SkudServer(0, employees, true).start() as SkudServer
        val tester = E200StandIn()
        DeviceRig.usbDevice(usb, 0x0483, "E200-0042", tester)
        // The SKUD sync is meant to enroll the employee and photo from this server;
        // recognition_switch turns face recognition on.
        FlowRig.settings("skud_uri" to skud.address(), "auto_sync" to true, "recognition_switch" to true)
        FlowRig.start()
        // CameraX has no camera in the JVM (start/TestCamera.kt): the analysis that its bind makes is put in its
        // place, and the camera's frames are handed to the analyzer the home screen sets on it, on its executor.
        val analysis = ImageAnalysis.Builder().build()
        // MainActivity.cameraController's private imageAnalysis is replaced through reflection
        // before the home screen is awaited, so the analyzer that screen sets lands on this
        // object.
        CameraController::class.java.getDeclaredField("imageAnalysis").apply { isAccessible = true }.set(MainActivity.cameraController, analysis)
        // Reads a private field of the replacement analysis by name, so the test depends on
        // CameraX keeping these field names.
        fun camera(name: String) = ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis)
        FlowRig.paidAfterEachAnswer("recognition")
        tester.tester.ready()
        val home = FlowRig.fragment<NewHomeFragment>()
        waitFor(15000) { destination == R.id.nav_main && home.binding.recognitionView.isShown }
        FlowRig.testerCheckAnswered()
        // ViewModelProvider on the activity returns the EmployerViewModel scoped to that activity,
        // the same instance any other lookup on it gets.
        val employers = ViewModelProvider(FlowRig.activity)[EmployerViewModel::class.java]
        // singleOrNull is null for zero or several employees. The wait therefore needs exactly one
        // employee with a faceUuid, and the sync finished.
        waitFor(15000) { employers.employers.value?.singleOrNull()?.faceUuid != null && !MainActivity.isSyncing() }

        // The analyzer mirrors each frame as the preview shows it: the frames handed are the faces mirrored.
        fun show(face: Bitmap) {
            // postScale(-1, 1) maps x to -x, so a 720-wide face becomes a 720-wide frame with its
            // columns reversed. ShadowMatrixBitmap keeps the pixels of this copy.
            val frame = Bitmap.createBitmap(face, 0, 0, face.width, face.height, Matrix().apply { postScale(-1f, 1f) }, false)
            val score = home.binding.confidenceText.text.toString() // the match's score shows once it is made
            (camera("mSubscribedAnalyzerExecutor") as Executor).execute { (camera("mSubscribedAnalyzer") as ImageAnalysis.Analyzer).analyze(frame(frame)) }
            // The frame goes to the analyzer on its subscribed executor. The wait ends only when
            // the confidence text differs from the text read before the frame.
            waitFor(15000) { home.binding.confidenceText.text.toString() != score }
            Thread.sleep(300) // the match's work ends; the analyzer takes a frame each 300 ms
        }
        show(Bitmap.createScaledBitmap(face(4), 720, 720, false))
        // The stranger's frame leaves no employee chosen and the app on the home screen.
        assertNull(employers.value.value) // no one chosen for the test
        assertEquals(R.id.nav_main, destination)

        show(enrolled)
        // 5 is the i of the synced record, so the match chose the enrolled employee.
        assertEquals(5, breathStored { tester.tester.blow(0.0) }.getInt("id"))
        skud.stop()
    }

    /** A frame of this picture as the camera hands it to an analyzer. */
    private fun frame(picture: Bitmap) = object : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, width, height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = picture.height
        override fun getWidth() = picture.width
        override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
        override fun getImageInfo() = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, Matrix(), 0)
        override fun getImage() = null
        override fun toBitmap() = picture
    }
}

