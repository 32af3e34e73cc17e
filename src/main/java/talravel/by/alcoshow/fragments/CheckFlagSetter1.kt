package talravel.by.alcoshow.fragments

/**
 * Setter updating specific flag in shared flags array.
 */
internal class CheckFlagSetter1(
    private val flags: BooleanArray
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        // flags must have at least two elements, or this throws.
        flags[1] = value
    }
}
