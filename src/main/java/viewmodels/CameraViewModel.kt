/*
 * Keeps the current test's photos and frames in two lists, each guarded by its own lock, so camera
 * threads can add to them while screens read. The getters hand out snapshot copies, so later
 * additions or a reset leave a list that was already read unchanged.
 */
package viewmodels

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import java.time.LocalDateTime

/**
 * Camera captures the screens keep for the current test: the photos taken at identification and
 * the frames (with their capture time) taken during the test.
 */
class CameraViewModel : ViewModel() {
    private val photoList = mutableListOf<Bitmap>()
    private val frameList = mutableListOf<Pair<Bitmap, LocalDateTime>>()

    val photos: List<Bitmap> get() = synchronized(photoList) { photoList.toList() }

    fun addPhoto(photo: Bitmap) = synchronized(photoList) { photoList.add(photo) }

    fun clearPhotos() = synchronized(photoList) { photoList.clear() }

    val frames: List<Pair<Bitmap, LocalDateTime>> get() = synchronized(frameList) { frameList.toList() }

    /**
     * Duplicates are kept, in the order they were submitted.
     */
    fun submitFrame(frame: Pair<Bitmap, LocalDateTime>) = synchronized(frameList) { frameList.add(frame) }

    fun submit(frame: Pair<Bitmap, LocalDateTime>) = submitFrame(frame)

    fun addFrame(frame: Pair<Bitmap, LocalDateTime>) = submitFrame(frame)

    /** A new test starts: the frames of the last one are dropped. */
    fun resetAnalyze() = synchronized(frameList) { frameList.clear() }

    fun refresh() = resetAnalyze()
}
