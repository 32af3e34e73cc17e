package viewmodels

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.LicenceServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // CrashHandler is not in the build yet
class PaidFunViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LicenceServer(0, true).start()

    @After
    fun stopServer() = server.stop()

    private fun pointAt(address: String) =
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("license_uri", address).commit()

    private fun assertAllOff(viewModel: PaidFunViewModel) {
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PaidFunViewModel.isActive() || PaidFunViewModel.isPaid() || PaidFunViewModel.isActivated())
        assertFalse(PaidFunViewModel.timestampFlag.isEnabled)
        for (flag in listOf(viewModel.recognitionPaid, viewModel.cardPaid, viewModel.autoStartPaid,
                viewModel.enabledLiveData, viewModel.featureLiveData, viewModel.sendVideoEnabled)) {
            assertEquals(false, flag.value)
        }
    }

    @Test
    fun paidFunctionsStayOffWhenTheLicenceServerRefuses() = runBlocking {
        pointAt(server.address())
        val viewModel = PaidFunViewModel()
        viewModel.attach(app)

        assertEquals("ERROR", viewModel.loadPaidFunctions(app, "T-1"))
        assertEquals("ERROR", viewModel.checkPaidFunctions(app, "SN-7"))
        assertEquals("ERROR", viewModel.activatePaidFunction(app, "AA:BB:CC:DD:EE:FF", true))
        assertEquals("ERROR", viewModel.checkStatus())

        assertAllOff(viewModel)
        assertEquals("ERROR", viewModel.stateLiveData.value)
        val requests = server.requests()
        assertEquals(listOf("/paid_functions/", "/paid_functions/", "/paid_functions/", "/paid_functions/status/"),
            requests.map { it.path })
        val check = JSONObject(requests[1].text())
        assertEquals("check", check.getString("action"))
        assertEquals("SN-7", check.getString("serial"))
        assertEquals("AA:BB:CC:DD:EE:FF", JSONObject(requests[2].text()).getString("address"))
    }

    @Test
    fun noAnswerFromTheLicenceServerReadsAsNoInternetAndLeavesTheFunctionsOff() = runBlocking {
        val port = server.port()
        server.stop()
        pointAt("127.0.0.1:$port")
        val viewModel = PaidFunViewModel()

        assertEquals("Internet", viewModel.fetchStatus(activity = app, token = ""))
        assertEquals("Internet", viewModel.checkStatus())
        assertAllOff(viewModel)
    }
}
