/*
 * Checks that a frame shows exactly one face and that it belongs to the expected UUID. The
 * detector runs on the image context first: zero or several detected objects end the check early,
 * and a null from findFace yields INCONCLUSIVE. Otherwise a new matcher context queries the shared
 * template index with the face's template, and only the top result is compared against the
 * expected UUID and apiScore.
 */
package talravel.by.alcoshow.fragments

import com.vdt.face_recognition.sdk.Context
import app.core.FaceContextDisposer
import talravel.by.alcoshow.activities.SplashActivity

class FaceMatchCheck(
    private val imageContext: Context,
    private val fragment: AlcoFragment,
    private val expectedUuid: String,
) : () -> AlcoFragment.FaceCheckResult {
    override fun invoke(): AlcoFragment.FaceCheckResult {
        SplashActivity.faceDetector.process(imageContext)
        val faceCount = imageContext["objects"].size().toInt()
        if (faceCount == 0) return AlcoFragment.FaceCheckResult.NO_FACE
        if (faceCount > 1) return AlcoFragment.FaceCheckResult.MULTIPLE_FACES
        val faceContext = fragment.findFace(imageContext)
            ?: return AlcoFragment.FaceCheckResult.INCONCLUSIVE
        val matcherContext = SplashActivity.service.createContext()
        return try {
            matcherContext["template_index"].setDynamicTemplateIndex(SplashActivity.templateIndex)
            matcherContext["queries"].setContextTemplate(
                faceContext["objects"][0]["face_template"]["template"].contextTemplate,
            )
            SplashActivity.matcherModule.process(matcherContext)
            val matchedUuid = matcherContext["results"][0]["uuid"].string
            // Scaled to a percentage: 0.87 becomes 87, which must strictly exceed apiScore.
            val score = matcherContext["results"][0]["score"].double * 100
            val matched = matchedUuid == expectedUuid && score > fragment.settings.apiScore
            if (matched) AlcoFragment.FaceCheckResult.NONE else AlcoFragment.FaceCheckResult.WRONG_PERSON
        } finally {
            // The matcher context is disposed on every exit from the try, including an exception
            // thrown by the matcher.
            FaceContextDisposer.INSTANCE.dispose(matcherContext)
        }
    }
}
