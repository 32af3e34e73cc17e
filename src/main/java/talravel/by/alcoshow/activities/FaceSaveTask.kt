package talravel.by.alcoshow.activities

import android.graphics.Bitmap
import android.util.Log
import com.vdt.face_recognition.sdk.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Adds the single face found in [context] to the template index and stores its template and photo
 * under the app's data directory. Returns the template id, or null unless exactly one face was found.
 */
internal class FaceSaveTask(
    private val context: Context,
    private val activity: MainActivity,
    private val name: String,
    private val bitmap: Bitmap,
) : () -> String? {

    override fun invoke(): String? {

        SplashActivity.faceDetector.process(context)

        // Zero or several faces return null before fitting, so only a single-face template is
        // indexed and object 0 below is that face.
        if (context.get("objects").size().toInt() == 0 || context.get("objects").size() > 1) {
            return null
        }

        SplashActivity.faceFitter.process(context)
        SplashActivity.faceTemplateExtractor.process(context)

        val template = context.get("objects").get(0).get("face_template").get("template").getContextTemplate()

        val templateId = context.get("objects").get(0).get("face_template").get("uuid").getString()
        // The template is indexed before anything is written, so a later file failure still leaves
        // it in the index.
        SplashActivity.templateIndex.addContextTemplate(template, templateId)

        val dir = File(activity.applicationInfo.dataDir + "/fsdk/faces")
        if (!dir.exists()) {
        dir.mkdirs()
        }
        // Files are keyed by name, so a repeated name overwrites the earlier template and photo.
        val file = File(dir, "$name.bin")
        FileOutputStream(file).use { template.save(it) }

        val photoFile = File(dir, "$name.jpg")
        // A failed photo write is only logged and the template id is still returned.
        try {
            val fos = FileOutputStream(photoFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
        } catch (e: Exception) {
            Log.e("DDD1", "Add Face To File:", e)
        }
        return templateId
    }
}
