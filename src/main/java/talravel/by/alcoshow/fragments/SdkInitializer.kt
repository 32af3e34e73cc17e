/*
 * Runs the fitter, template extractor and liveness estimator on the given context in that order,
 * then returns that same context object.
 */
package talravel.by.alcoshow.fragments

import com.vdt.face_recognition.sdk.Context
import talravel.by.alcoshow.activities.SplashActivity

class SdkInitializer(
    private val context: Context,
) : () -> Context {
    override fun invoke(): Context {
        SplashActivity.faceFitter.process(context)
        SplashActivity.faceTemplateExtractor.process(context)
        SplashActivity.livenessEstimator.process(context)
        return context
    }
}
