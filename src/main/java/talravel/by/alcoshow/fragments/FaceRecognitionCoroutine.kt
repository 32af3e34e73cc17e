/*
 * Runs one face-recognition attempt for NewHomeFragment and updates the shared counters and pass
 * result. Templates from the frame context are matched at the given FMR, and hits and misses are
 * tallied in the IntRefs. A third miss resets both counters and pauses a second. A hit that brings
 * recognized to 1 resets them, marks Passed, stores a scaled copy of the face as the first frame,
 * reports the employer and pauses three seconds. On every exit the frame context is disposed, the
 * bitmap is recycled and isRecognizing is cleared.
 */
package talravel.by.alcoshow.fragments

import android.graphics.Bitmap
import android.util.Log
import com.vdt.face_recognition.sdk.Context
import app.core.FaceContextDisposer
import java.time.LocalDateTime
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import talravel.by.alcoshow.activities.MainActivity

internal suspend fun NewHomeFragment.performFaceRecognition(
    frameContext: Context,
    fmr: Float,
    recognized: IntRef,
    notRecognized: IntRef,
    passResult: ObjectRef<MainActivity.PassResult>,
    faceBitmap: Bitmap,
    isRecognizing: BooleanRef
) {
    try {
        val employer = recognizeFace(extractTemplates(frameContext), fmr)

        if (employer != null) {
            recognized.element++
        } else {
            notRecognized.element++
        }

        // Three misses reset the counters and report a failed pass
        if (notRecognized.element == 3) {
            Log.i(
                "DDD1",
                "Can't recognize"
            )
            recognized.element = 0
            notRecognized.element = 0
            passResult.element = MainActivity.PassResult.NotPassed
            delay(1000L)
        } else {
            passResult.element = MainActivity.PassResult.Passing
        }
        // Any attempt that does not leave recognized at exactly 1 ends here with Passing.
        if (recognized.element != 1) {
            passResult.element = MainActivity.PassResult.Passing
            return@performFaceRecognition
        }
        Log.i(
            "DDD1",
            "Employee authorized: ${employer?.name}"
        )
        recognized.element = 0
        notRecognized.element = 0
        passResult.element = MainActivity.PassResult.Passed
        withContext(Dispatchers.Main) {
            val bitmapData =
                Bitmap.createScaledBitmap(
                    faceBitmap,
                    960,
                    1280,
                    true
                )
            // Only the first stored frame is kept; a later scaled copy is recycled at once.
            if (viewModel.frames.isEmpty()) {
                viewModel.addFrame(
                    Pair(
                        bitmapData,
                        LocalDateTime.now()
                    )
                )
            } else if (bitmapData.isRecycled.not()) {
                bitmapData.recycle()
            }
        }
        onEmployerFound(employer)
        delay(3000L)
    } finally {
        // Runs on every exit, including the early return, a thrown error or cancellation.
        FaceContextDisposer.INSTANCE.dispose(frameContext)
        if (faceBitmap.isRecycled.not()) {
            faceBitmap.recycle()
        }
        isRecognizing.element = false
    }
}
