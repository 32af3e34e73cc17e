package talravel.by.alcoshow.medmodule.fragments

import adapters.ListReorderer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemTouchHelper callback for reordering items via drag.
 */
class SwipeReorderCallback(
    private val reorder: ListReorderer,
    private val fragment: MedSettingsFragment
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        reorder.moveItem(from, to)
        // Returning true tells ItemTouchHelper the move happened, so dragging continues from the
        // new position.
        return true
    }

    /**
     * Swipe directions are 0, so this is never triggered.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * Called when the drag ends. The list is replaced from the ViewModel, so its order wins over
     * any local moves.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // The base resets the dragged row's elevation and translation.
        super.clearView(recyclerView, viewHolder)
        // При завершении перетаскивания — обновить список из ViewModel
        reorder.submitItems(
            fragment.medSettingsViewModel.currentItems()
        )
    }
}
