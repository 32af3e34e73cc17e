/*
 * Shows the seconds left before the test resets with one decimal: 2500 ms becomes 2.5, and the
 * decimal separator follows the default locale.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import talravel.by.alcoshow.activities.MainActivity

internal fun MedTestFragment.testTimeDisplay(testTimeMillis: Long) {
    MainActivity.switchLightMode(null)
    binding.captionText.text = "Время до сброса теста: ${String.format("%.1f", testTimeMillis / 1000.0)} с"
}
