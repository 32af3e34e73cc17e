/*
 * A plain class without a custom equals, so two steps with the same fields are still different
 * objects; stepId returns the same value as id.
 */
package app.model

/**
 * One step of the medical check: its navigation destination id, its name (also the key it is
 * saved under) and whether it runs. toString gives the saved form "id:name:enabled".
 */
class MedStep(val id: Int, val name: String, val isEnabled: Boolean = true) {
    val stepId: Int get() = id

    override fun toString() = "$id:$name:$isEnabled"
}
