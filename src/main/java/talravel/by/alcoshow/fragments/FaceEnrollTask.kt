/*
 * Enrolls one employee photo as a face template. It detects faces in the prepared SDK context,
 * fits and extracts a template for the single face, and registers it in the shared template index
 * under the SDK's uuid. It then writes <name>.bin and <name>.jpg under the app's fsdk/faces
 * directory. The fragment is used only to reach the host activity's data directory. Returns the
 * uuid, or null when the face count isn't exactly one or the name would leave that directory.
 */
package talravel.by.alcoshow.fragments

import android.graphics.Bitmap
import android.util.Log
import com.vdt.face_recognition.sdk.Context
import talravel.by.alcoshow.activities.SplashActivity
import java.io.File
import java.io.FileOutputStream

internal class FaceEnrollTask(
    private val faceContext: Context,
    private val fragment: EmployersFragment,
    private val name: String,
    private val bitmap: Bitmap
    ) : () -> String? {

    override fun invoke(): String? {
        SplashActivity.faceDetector.process(faceContext)

        // Only frames with exactly one detected face are enrolled
        val objectsCount = faceContext["objects"].size().toInt()
        if (objectsCount == 0 || faceContext["objects"].size() > 1) {
            return null
        }

        SplashActivity.faceFitter.process(faceContext)
        SplashActivity.faceTemplateExtractor.process(faceContext)

        val templateContext = faceContext["objects"]
            .get(0)["face_template"]["template"]
            .contextTemplate

        val uuid = faceContext["objects"]
            .get(0)["face_template"]["uuid"]
            .string

        val dir = File(
                "${fragment.hostActivityForFace().applicationInfo.dataDir}/fsdk/faces"
            )

        val templateFile = File(dir, "$name.bin")
        val photoFile = File(dir, "$name.jpg")
        // Checked before anything is registered or written: a name such as "../x" resolves outside
        // dir and is refused, so no template is added for it.
        if (!isDirectChild(dir, templateFile) || !isDirectChild(dir, photoFile)) {
            Log.e("DDD1", "Add Face To File: invalid name")
            return null
        }

        SplashActivity.templateIndex.addContextTemplate(templateContext, uuid)

        if (!dir.exists()) {
            dir.mkdirs()
        }

        templateFile.also { file ->
            FileOutputStream(file).use { templateContext.save(it) }
        }

        photoFile.also { file ->
            try {
                val fos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
            } catch (e: Exception) {
                Log.e("DDD1", "Add Face To File:", e)
            }
        }

        return uuid
    }

    private fun isDirectChild(dir: File, file: File): Boolean {
        return file.canonicalFile.parentFile == dir.canonicalFile
    }
}
