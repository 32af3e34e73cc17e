package app.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun settingsKeepTheirValuesAcrossInstancesUnderTheStoredKeys() {
        val settings = AppSettings(context)
        assertEquals("1111", settings.pinCode)
        assertTrue(settings.livenessActive)

        settings.skudUri = "127.0.0.1:8443"
        settings.blockerMacs = listOf("AA:BB", " ", "CC:DD")

        val again = AppSettings(context)
        assertEquals("127.0.0.1:8443", again.skudUri)
        assertEquals(listOf("AA:BB", "CC:DD"), again.blockerMacs)
        assertEquals("127.0.0.1:8443", context.getSharedPreferences("settings", 0).getString("skud_uri", null))
    }
}
