/*
 * Checks how CrashLogCodeStore picks a report's log code. A code saved with saveLogCode goes to
 * the next report that carries none and is then cleared. A "logCode" in the report's CUSTOM_DATA
 * takes precedence and also clears the saved code. When neither is present, resolveLogCode returns
 * 0.
 */
package app.crash

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.acra.ReportField
import org.acra.data.CrashReportData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogCodeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * INSTANCE is shared, and it keeps the pending code between calls, so the order of the calls
     * below matters.
     */
    private val store = CrashLogCodeStore.INSTANCE

    /**
     * Every report gets a stack trace; CUSTOM_DATA is added only when given.
     */
    private fun report(customData: JSONObject? = null) = CrashReportData().apply {
        put(ReportField.STACK_TRACE, "java.lang.IllegalStateException")
        if (customData != null) put(ReportField.CUSTOM_DATA, customData)
    }

    @Test
    fun aSavedCodeReachesTheNextReportOnceAndTheReportsOwnCodeWins() {
        // A report without a code (raised after a restart) takes the pending code, and only once.
        store.saveLogCode(context, 3)
        // The first report takes the saved 3; the second finds nothing pending and gets 0.
        assertEquals(3, store.resolveLogCode(context, report()))
        assertEquals(0, store.resolveLogCode(context, report()))

        // The code carried in the report's custom data wins, and the pending one is dropped.
        store.saveLogCode(context, 1)
        // The code is stored as the string "2" and returned as the number 2, while the pending 1
        // is dropped, as the next call shows.
        assertEquals(2, store.resolveLogCode(context, report(JSONObject().put("logCode", "2"))))
        assertEquals(0, store.resolveLogCode(context, report()))
    }
}
