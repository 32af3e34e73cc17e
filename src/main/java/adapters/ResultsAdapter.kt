package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.CheckBoxItemBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored results of one ResultsFragment tab. A "skud" entry is the JSON array of events posted
 * to the server, a Telegram entry the object with the caption, chat and photos. In selection mode
 * each row shows a check box; a tap toggles it and onItemClick gets the number now selected (0 when
 * none is). Outside it a tap hands the entry to onExpand.
 */
class ResultsAdapter(
    private val context: Context,
    private val onExpand: (JSONObject) -> Unit,
    private val onItemClick: (Int) -> Unit,
    private val page: String
) : RecyclerView.Adapter<ResultsAdapter.Holder>() {

    class Holder(val binding: CheckBoxItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var items = JSONArray()
    private var selectionMode = false
    private val selected = sortedSetOf<Int>()

    fun isSelectionMode() = selectionMode

    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        selected.clear()
        notifyDataSetChanged()
    }

    /** Shows these entries and leaves selection mode. */
    fun updateItems(results: JSONArray) {
        items = results
        setSelectionMode(false)
    }

    /** Selected positions in ascending order. */
    fun selectedPositions(): List<Int> = selected.toList()

    override fun getItemCount() = items.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(CheckBoxItemBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entryAt(position)
        holder.binding.titleText.text =
            if (page == "skud") items.getJSONArray(position).toString() else entry.optString("caption")
        holder.binding.subtitleText.text = if (page == "skud") "" else entry.optString("chat_id")
        holder.binding.checkBox.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.binding.checkBox.isChecked = position in selected
        holder.binding.checkBox.isClickable = false
        holder.binding.root.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (!selectionMode) {
                onExpand(entryAt(index))
            } else {
                if (!selected.remove(index)) selected.add(index)
                notifyItemChanged(index)
                onItemClick(selected.size)
            }
        }
    }

    /** A SKUD entry is handed on as its first event. */
    private fun entryAt(position: Int): JSONObject =
        if (page == "skud") items.getJSONArray(position).optJSONObject(0) ?: JSONObject()
        else items.getJSONObject(position)
}
