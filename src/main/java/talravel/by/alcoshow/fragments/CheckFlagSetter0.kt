package talravel.by.alcoshow.fragments

/**
 * Setter updating specific flag in shared flags array.
 */
internal class CheckFlagSetter0(
    private val flags: BooleanArray
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        // flags must have at least one element, or this throws.
        flags[0] = value
    }
}
