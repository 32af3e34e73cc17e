/*
 * Turns one camera frame into an upright bitmap and routes it to the fragment's photo list,
 * thumbnail and photo task. The ImageProxy is converted and closed at once; a matrix then rotates
 * it, mirroring front-camera or terminal-mode frames, and the source bitmap is recycled. With
 * addToList, a scaled copy plus an optional timestamp is appended under a lock on photoList, the
 * thumbnail is posted to the UI thread and recognition may start. With runPhotoTask, showPhoto
 * runs on the fragment's background scope. The rotated bitmap is recycled only when addToList is
 * false.
 */
package talravel.by.alcoshow.fragments

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import app.core.CaptureState
import viewmodels.PaidFunViewModel
import java.time.LocalDateTime
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.SplashActivity

class CameraFrameAnalyzer(
    private val image: ImageProxy,
    private val addToList: Boolean,
    private val fragment: AlcoFragment,
    private val runPhotoTask: Boolean,
) {
    private fun showBitmap(fragment: AlcoFragment, bitmap: Bitmap) {
        fragment.binding.thumbnailImage.setImageBitmap(bitmap)
    }

    operator fun invoke() {
        val rotationDegrees = image.imageInfo.rotationDegrees.toFloat()
        val bitmap = image.toBitmap()
        // Closing right after toBitmap releases the camera buffer; only the bitmap copy is used
        // from here on.
        image.close()

        val matrix = Matrix()
        // Rotation is applied first and the mirror second, so the flip acts on the already rotated
        // axes.
        matrix.postRotate(rotationDegrees)
        // Front camera or isTerminalMode frames are mirrored, vertically or horizontally by setting.
        if (SplashActivity.isTerminalMode || fragment.cameraFacing == CameraSelector.LENS_FACING_FRONT) {
            if (fragment.settings.verticalMirrorEnabled) {
                matrix.postScale(1f, -1f)
            } else {
                matrix.postScale(-1f, 1f)
            }
        }

        val rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false,
        )
        if (!bitmap.isRecycled) bitmap.recycle()

        try {
            if (addToList) {
                // The stored copy is always 960x1280 whatever the source aspect ratio; the
                // unscaled rotated bitmap goes to the thumbnail.
                val scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, 960, 1280, true)
                val photoTimestamp = if (PaidFunViewModel.timestampFlag.isEnabled) {
                    LocalDateTime.now()
                } else {
                    null
                }
                synchronized(fragment.photoList) {
                    fragment.photoList.add(scaledBitmap to photoTimestamp)
                }
                Log.i("DDD1", "Photo added")
                // The thumbnail keeps rotatedBitmap, which is why nothing on the addToList path
                // recycles it.
                fragment.binding.cameraPreview.post { showBitmap(fragment, rotatedBitmap) }
                if (
                    fragment.testState == CaptureState.Finish &&
                    fragment.settings.hideStatusBarsEnabled &&
                    fragment.isFaceRecognitionReady
                ) {
                    fragment.startRecognition()
                }
            }

            if (runPhotoTask) {
                fragment.backgroundScope.launch {
                    try {
                        fragment.showPhoto(rotatedBitmap)
                    } finally {
                        // Recycling waits until showPhoto returns or throws, because the coroutine
                        // still reads the bitmap until then.
                        if (!addToList && !rotatedBitmap.isRecycled) rotatedBitmap.recycle()
                    }
                }
            } else if (!addToList && !rotatedBitmap.isRecycled) {
                rotatedBitmap.recycle()
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed; the rotated bitmap is freed afterwards unless the
            // thumbnail update already holds it.
            Log.e("DDD1", "Alco camera analyzer error", e)
            if (!addToList && !rotatedBitmap.isRecycled) rotatedBitmap.recycle()
        }
    }
}
