/*
 * Enrolls one face from a prepared SDK context: detection, fitting and template extraction run on
 * it, the template joins the shared index under its uuid, and template and photo are written to
 * app storage. The uuid is returned, or null when the frame does not hold exactly one face.
 */
package talravel.by.alcoshow.medmodule.activities

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import talravel.by.alcoshow.activities.SplashActivity

/**
 * Задача: обработать кадр через Context и сохранить шаблон лица и снимок.
 * Возвращает UUID объекта, если найдено ровно одно лицо, иначе null.
 */
internal class FaceEnrollJob(
    private val context: com.vdt.face_recognition.sdk.Context,
    private val activity: MedMainActivity,
    private val fileName: String,
    private val bitmap: Bitmap
) : () -> String? {
    override fun invoke(): String? {
        SplashActivity.faceDetector.process(context)
        // With zero faces, or two and more, nothing is indexed or saved.
        if (context.get("objects").size().toInt() != 0 &&
            context.get("objects").size() <= 1L
        ) {
            SplashActivity.faceFitter.process(context)
            SplashActivity.faceTemplateExtractor.process(context)
            val ct = context.get("objects").get(0).get("face_template")["template"].contextTemplate
            val uuid = context.get("objects").get(0).get("face_template")["uuid"].string
            SplashActivity.templateIndex.addContextTemplate(ct, uuid)
            // Files go to dataDir/fsdk/faces as <fileName>.bin and <fileName>.jpg, overwriting
            // same-named files.
            val directory = File(activity.applicationInfo.dataDir + "/fsdk/faces")
            if (!directory.exists()) directory.mkdirs()
            val file = File(directory, "$fileName.bin")
            ct.save(FileOutputStream(file))
            val photo = File(directory, "$fileName.jpg")
            // Only the photo write is guarded: a JPEG failure is logged and the uuid still
            // returned.
            try {
                val out = FileOutputStream(photo)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.close()
            } catch (e: Exception) {
                Log.e("DDD1", "Add Face To File:", e)
            }
            return uuid
        }
        return null
    }
}
