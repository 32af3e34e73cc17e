/*
 * Keeps two lists: employers, the full list last handed in, and shown, the part of it that matches
 * query and that RecyclerView counts and binds. Every new list and every new search text goes
 * through filter, which rebuilds shown from employers and redraws all rows, so shown always
 * follows the latest list and text. Binding fills three text views from one shown item and sets a
 * click that navigates to the update screen with that Employer as the argument.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.employer.UpdateEmployerFragmentDirections
import app.ui.binding.TextStatsBinding
import talravel.by.alcoshow.data.Employer

/**
 * The employee list of EmployersFragment and MedEmployersFragment: name, service number and card
 * of each employee that matches the current search text. A tap opens the employee for editing.
 */
class EmployeeAdapter(private val context: Context) : RecyclerView.Adapter<EmployeeAdapter.Holder>() {

    class Holder(val binding: TextStatsBinding) : RecyclerView.ViewHolder(binding.rootView)

    private var employers: List<Employer> = emptyList()
    private var shown: List<Employer> = emptyList()
    /**
     * Kept so that a later submitEmployers is filtered with the last search; it starts empty, so a
     * first list shows everyone.
     */
    private var query = ""

    /** The whole list; the current search text is applied again. */
    fun submitEmployers(list: List<Employer>) {
        employers = list
        filter(query)
    }

    /**
     * Same path as submitEmployers, so the current search also applies to this list.
     */
    fun setItems(list: List<Employer>) = submitEmployers(list)

    /** Shows the employees whose name, service number or card contains the text (any case). */
    fun filter(text: String) {
        query = text
        // A text of only spaces counts as blank and keeps everyone; "12" keeps an employee whose
        // service number is "0123" or whose card is "a12", because the match ignores case.
        shown = if (text.isBlank()) employers else employers.filter {
            it.name.contains(text, true) || it.serviceNumber.contains(text, true) ||
                it.cardId.orEmpty().contains(text, true)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextStatsBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The position indexes shown and not employers, so after a search row 0 is the first match
        // and a tap on it opens that employee.
        val employer = shown[position]
        holder.binding.primaryText.text = employer.name
        holder.binding.secondaryText.text = employer.serviceNumber
        holder.binding.tertiaryText.text = employer.cardId.orEmpty()
        holder.binding.rootView.setOnClickListener {
            it.findNavController().navigate(UpdateEmployerFragmentDirections.actionUpdateEmployer(employer))
        }
    }
}
