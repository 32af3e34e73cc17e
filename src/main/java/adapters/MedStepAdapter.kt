/*
 * Works on its own mutable copy of the steps. A toggle or a move changes that copy and is then
 * reported to the owner through onToggle or onMove. submitItems replaces the whole copy and
 * redraws. A toggle stores a new MedStep at that position, because a MedStep's fields cannot
 * change.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.MedStep
import app.ui.binding.CheckBoxItemBinding
import java.util.Collections

/**
 * The configurable steps of the check in their order, each with a check box that turns it on or
 * off (onToggle(position, checked)); a drag moves a step by one place (onMove(from, to)).
 */
class MedStepAdapter(
    items: List<MedStep>,
    private val onToggle: (Int, Boolean) -> Unit,
    private val onMove: (Int, Int) -> Unit
) : RecyclerView.Adapter<MedStepAdapter.Holder>(), ListReorderer {

    class Holder(val binding: CheckBoxItemBinding) : RecyclerView.ViewHolder(binding.root)

    private val items = items.toMutableList()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(CheckBoxItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.titleText.text = items[position].name
        holder.binding.subtitleText.text = ""
        // The old listener is removed before isChecked is set, so a recycled row does not fire it
        // and overwrite the step that was shown there before.
        holder.binding.checkBox.setOnCheckedChangeListener(null)
        holder.binding.checkBox.isChecked = items[position].isEnabled
        holder.binding.checkBox.setOnCheckedChangeListener { _, checked ->
            val at = holder.bindingAdapterPosition
            items[at] = MedStep(items[at].id, items[at].name, checked)
            onToggle(at, checked)
        }
    }

    override fun moveItem(from: Int, to: Int) {
        Collections.swap(items, from, to)
        notifyItemMoved(from, to)
        // The owner gets the same two positions after the local swap and can apply the same change
        // to its own list.
        onMove(from, to)
    }

    override fun submitItems(items: List<MedStep>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
