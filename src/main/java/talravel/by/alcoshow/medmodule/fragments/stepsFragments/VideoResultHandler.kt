package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.util.Log
import android.widget.Toast
import app.core.CaptureState
import androidx.camera.video.VideoRecordEvent
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MedTestFragment.handleVideoResult(recordEvent: VideoRecordEvent.Finalize) {
    // A recording that ended with an error is left untouched.
    if (recordEvent.hasError()) {
        return
    }

    // A recording that ends outside the Result state has its content entry deleted and is not
    // sent.
    if (alcotester.testState.value != CaptureState.Result) {
        Log.e(TAG, "Video record stopped")
        context.contentResolver.delete(recordEvent.outputResults.outputUri, null)
        return
    }

    Toast.makeText(context, "Video saved", Toast.LENGTH_SHORT).show()

    Log.e(TAG, "Try to send Video")

    // Both checks must pass; a null sendVideoEnabled counts as disabled.
    if (shouldSendVideo() && paidFunViewModel.sendVideoEnabled.value == true) {
        withContext(Dispatchers.IO) {
            // The content is copied to a temp file on the IO dispatcher, uploaded, then deleted,
            // also when the copy or the upload fails.
            val tempFile = File.createTempFile("temp", ".mp4")
            try {
                val inputStream = context.contentResolver.openInputStream(recordEvent.outputResults.outputUri)
                inputStream?.use { input -> FileOutputStream(tempFile).use { output -> input.copyTo(output) } }
                Log.e(TAG, "Video start send")
                sendVideo(getUploadToken(), tempFile)
            } finally {
                tempFile.delete()
            }
        }
    }
}
