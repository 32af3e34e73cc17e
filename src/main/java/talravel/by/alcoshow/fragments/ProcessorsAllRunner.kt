/*
 * Runs the fitter, template extractor and liveness estimator held on SplashActivity's companion
 * over one context, in that order, and returns the same context.
 */
package talravel.by.alcoshow.fragments

import com.vdt.face_recognition.sdk.Context
import kotlin.jvm.internal.Lambda
import talravel.by.alcoshow.activities.SplashActivity

internal class ProcessorsAllRunner(private val context: Context) : Lambda<Context>(0), () -> Context {
    public override fun invoke(): Context {
        val companion = SplashActivity.Companion
        companion.faceFitter.process(this.context)
        companion.faceTemplateExtractor.process(this.context)
        companion.livenessEstimator.process(this.context)
        return this.context
    }
}
