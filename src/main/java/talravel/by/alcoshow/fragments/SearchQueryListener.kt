/*
 * Filters the employee adapter with the search text on every change and on submit, and returns
 * true to mark each event as handled.
 */
package talravel.by.alcoshow.fragments

import adapters.EmployeeAdapter
import androidx.appcompat.widget.SearchView

class SearchQueryListener(
    private val adapter: EmployeeAdapter
    ) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        adapter.filter(query)
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        adapter.filter(newText)
        return true
    }
}
