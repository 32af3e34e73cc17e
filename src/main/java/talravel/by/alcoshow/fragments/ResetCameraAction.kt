/*
 * Restarts the fragment's camera each time the callback is invoked.
 */
package talravel.by.alcoshow.fragments

class ResetCameraAction(
    private val fragment: AlcoFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.restartCamera()
    }
}
