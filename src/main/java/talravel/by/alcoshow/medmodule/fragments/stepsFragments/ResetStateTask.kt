/*
 * Lets the fragment's test reset run as a callable task object.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

internal class ResetStateTask(
    private val fragment: MedTestFragment
) {
    /**
     * This keeps no state; the fragment does all the resetting.
     */
    operator fun invoke(){
        with(fragment) { resetTestState() }
    }
}
