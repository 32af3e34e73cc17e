/*
 * When run, hands the wrapped analysis result's value to the fragment's applyResult.
 */
package talravel.by.alcoshow.fragments

class ResultApplyTask(
    private val fragment: AlcoFragment,
    private val result: AlcoFragment.PhotoFaceAnalysisResult,
) {
    fun run() {
        fragment.applyResult(result.value)
    }
}
