/*
 * Checks the SKUD tab of the results screen with AdminRig. Two stored results are shown; the first
 * is resent to a SKUD server and leaves the store, and the second is deleted without being sent.
 * The server gets an empty employee list, and the results are written into the skud_results
 * preferences before start.
 */
package talravel.by.alcoshow.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.employer.ResultsFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import standin.server.SkudServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultScreensTest {
    private val rig = AdminRig()

    @After
    fun stop() = rig.stop()

    @Test
    fun storedResultResentFromTheSkudTabAndAnotherDeleted() {
        val server = SkudServer(0, File(rig.app.cacheDir, "none.json").apply { writeText("[]") }, true).also { it.start() }
        // commit writes synchronously, so the address is in place before rig.start.
        rig.settings.edit().putString("skud_uri", server.address()).commit()
        val stored = rig.app.getSharedPreferences("skud_results", 0)
        // Two groups of one event each, with 101 first; the assertions take row 0 to be the first
        // group.
        stored.edit().putString("results", """[[{"tn":"101","v":0.0}],[{"tn":"102","v":0.4}]]""").commit()
        rig.start()
        rig.drawer(R.id.nav_result)

        // The tab fragment is looked up afresh on each call instead of being held.
        val tab = { rig.screen().childFragmentManager.fragments.filterIsInstance<ResultsFragment>().first() }
        rig.waitUntil { tab().view != null }
        val rows = { tab().requireView().findViewById<RecyclerView>(R.id.recycler_view) }
        fun tapRow(position: Int) {
            // A RecyclerView row has a view holder only once laid out, hence the wait before the
            // click.
            rig.waitUntil { rows().findViewHolderForAdapterPosition(position) != null }
            rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            rig.idle()
        }
        fun tap(id: Int) {
            tab().requireView().findViewById<View>(id).performClick()
            rig.idle()
        }
        assertEquals(2, rows().adapter!!.itemCount)

        tap(R.id.edit_button)
        tapRow(0)
        tap(R.id.sheet_resend_btn)
        rig.waitUntil { rows().adapter!!.itemCount == 1 }

        // single() requires exactly one event at the server: the resent result for 101.
        assertEquals("101", server.events().single().getJSONObject(0).getString("tn"))
        assertEquals("102", JSONArray(stored.getString("results", "")).getJSONArray(0).getJSONObject(0).getString("tn"))

        tap(R.id.edit_button)
        tapRow(0)
        tap(R.id.sheet_delete_btn)

        assertEquals(0, rows().adapter!!.itemCount)
        assertEquals(0, JSONArray(stored.getString("results", "")).length())
        // Deleting sends nothing, so the server still has one event.
        assertEquals(1, server.events().size)
        server.stop()
    }
}
