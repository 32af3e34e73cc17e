/*
 * Restarts the tester's test from the fragment after queuing its capture state back to None.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import app.core.CaptureState

internal fun MedTestFragment.startTestAfresh() {
    // postValue applies None later on the main thread, possibly after startTest has run.
    alcotester.testState.postValue(CaptureState.None)
    alcotester.startTest()
}
