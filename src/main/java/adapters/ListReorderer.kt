/*
 * MedStepAdapter implements it: moveItem takes two adapter positions, and submitItems replaces
 * every row.
 */
package adapters

import app.model.MedStep

/** A list that a drag reorders (SwipeReorderCallback). */
interface ListReorderer {
    fun moveItem(from: Int, to: Int)

    fun submitItems(items: List<MedStep>)
}
