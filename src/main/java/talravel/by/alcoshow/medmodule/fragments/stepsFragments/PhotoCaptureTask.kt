/*
 * Turns one camera image into an upright bitmap, which is mirrored in terminal mode or for the
 * front lens. It adds a 960x1280 copy, with a capture time only while the licence is active, to
 * the fragment's capturedFrames, then updates the result preview on the view's thread. It reads
 * the fragment's settings, lens and paid state and writes to its frame list, image view and result
 * view model, so the fragment must be fully set up first.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import talravel.by.alcoshow.activities.SplashActivity
import viewmodels.PaidFunViewModel
import java.time.LocalDateTime

internal class PhotoCaptureTask(
    private val image: ImageProxy,
    private val fragment: MedTestFragment
) {

    operator fun invoke(){
        val matrix = Matrix()
        // The mirror is applied after the rotation, so it flips the upright frame rather than the
        // raw sensor frame.
        matrix.postRotate(image.imageInfo.rotationDegrees.toFloat())

        // Terminal mode mirrors every frame, whatever lens is in use.
        val isTestView = SplashActivity.isTerminalMode
        if (isTestView || fragment.cameraFacing == CameraSelector.LENS_FACING_FRONT) {
            // Mirror the frame, vertically when the setting asks for it
            if (fragment.sp.getBoolean("vertical_mirror_switch", false)) {
                matrix.postScale(1f, -1f)
            } else {
                matrix.postScale(-1f, 1f)
            }
        }

        val bitmap = image.toBitmap()
        // Filtering is off; with rotations in steps of 90 degrees and plain flips, every pixel
        // maps to exactly one pixel. A 90-degree turn of a 1280x720 image gives 720x1280.
        val rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            image.width,
            image.height,
            matrix,
            false
        )
        // The proxy is closed only after its size has been read and its pixels copied, so neither
        // bitmap depends on it.
        image.close()
        // The size is fixed whatever the aspect ratio: a 720x1280 upright frame is stretched to
        // 960x1280.
        val scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, 960, 1280, true)
        fragment.capturedFrames.add(
            Pair(
                scaledBitmap,
                if (PaidFunViewModel.isActive()) LocalDateTime.now() else null
            )
        )
        // View changes are posted to the preview view's thread, since this may run off the main
        // thread.
        fragment.previewView.post {
            if (fragment.usesPaidFun && fragment.paidFunViewModel.captureAllowed.value == true) {
                // With the paid feature, the preview appears only from the second frame on;
                // resource 0 clears it.
                if (fragment.capturedFrames.size >= 2) {
                    // The preview gets the full-size upright bitmap, while the frame list holds
                    // the scaled copy.
                    fragment.resultImage.setImageBitmap(rotatedBitmap)
                } else {
                    fragment.resultImage.setImageResource(0)
                }
            } else {
                fragment.resultViewModel.setLastBitmap(scaledBitmap)
                fragment.resultImage.setImageBitmap(rotatedBitmap)
            }
        }
    }
}
