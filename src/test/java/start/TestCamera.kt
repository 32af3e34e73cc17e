/*
 * Makes CameraX hand its camera work to an executor that only stores the tasks, so camera start
 * stays pending for the rest of the process.
 */
package start

import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider

/**
 * Tasks are kept and never run; the list only grows.
 */
private val heldTasks = mutableListOf<Runnable>()

/**
 * CameraX can't bind a camera in the JVM (its stream sharing draws with OpenGL): its start is set
 * never to finish, as on a device whose camera does not open, and the app runs without a camera.
 * Once per JVM: CameraX keeps its configuration for the process.
 */
fun cameraNeverOpens() {
    try {
        // The executor adds each task to heldTasks instead of running it.
        ProcessCameraProvider.configureInstance(
            CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).setCameraExecutor { heldTasks += it }.build()
        )
    } catch (e: IllegalStateException) {
        // configured by an earlier test of this JVM
    }
}
