/*
 * Shows the main activity's loading state: the device reset depends on the activity's mode flags,
 * and the loader is shown through the class-level MedMainActivity.binding rather than through the
 * activity passed in.
 */
package talravel.by.alcoshow.medmodule.activities

import android.view.View

private fun updateLoader(activity: MedMainActivity) {
    // The device is soft-reset only in change or recognition mode. The loader is shown in every
    // case.
    if (activity.isChangeModeEnabled || activity.isRecognitionEnabled) {
        if (activity.deviceManager != null) {
            activity.deviceManager?.softReset()
        }
    }
    MedMainActivity.binding.loader.setVisibility(View.VISIBLE)
}
