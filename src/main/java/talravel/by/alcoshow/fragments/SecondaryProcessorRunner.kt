/*
 * Runs the matcher module held on SplashActivity's companion over the given context, returning
 * nothing.
 */
package talravel.by.alcoshow.fragments

import com.vdt.face_recognition.sdk.Context
import kotlin.jvm.internal.Lambda
import talravel.by.alcoshow.activities.SplashActivity

internal class SecondaryProcessorRunner(private val context: Context) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        SplashActivity.Companion.matcherModule.process(this.context)
    }
}
