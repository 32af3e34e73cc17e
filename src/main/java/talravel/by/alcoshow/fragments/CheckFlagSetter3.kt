package talravel.by.alcoshow.fragments

/**
 * Setter updating specific flag in shared flags array.
 */
internal class CheckFlagSetter3(
    private val flags: BooleanArray
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        // flags must have at least four elements, or this throws.
        flags[3] = value
    }
}
