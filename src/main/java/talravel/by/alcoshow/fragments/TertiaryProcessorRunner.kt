/*
 * Runs the face detector held on SplashActivity's companion over the given context, returning
 * nothing.
 */
package talravel.by.alcoshow.fragments

import com.vdt.face_recognition.sdk.Context
import kotlin.jvm.internal.Lambda
import talravel.by.alcoshow.activities.SplashActivity

internal class TertiaryProcessorRunner(private val context: Context) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        SplashActivity.Companion.faceDetector.process(this.context)
    }
}
