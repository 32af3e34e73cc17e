/*
 * Swaps the face image on a NewHomeFragment and reports any non-Passed result to MainActivity
 * first. It then recycles the previously held bitmap.
 */
package talravel.by.alcoshow.fragments

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import talravel.by.alcoshow.activities.MainActivity

internal fun updateFaceBitmap(
    passResult: Ref.ObjectRef<MainActivity.PassResult>,
    currentBitmap: Ref.ObjectRef<Bitmap?>,
    newBitmap: Bitmap,
    fragment: NewHomeFragment
) {
    if (passResult.element != MainActivity.PassResult.Passed) {
        MainActivity.updatePassResult(passResult.element)
    }
    // Release the previously shown bitmap before replacing it
    val old = currentBitmap.element
    if (old != null) {
        if (!old.isRecycled) {
            old.recycle()
        }
    }
    // The ref is updated before the view is, so the next call recycles this bitmap.
    currentBitmap.element = newBitmap
    fragment.binding.faceImage.setImageBitmap(newBitmap)
}
