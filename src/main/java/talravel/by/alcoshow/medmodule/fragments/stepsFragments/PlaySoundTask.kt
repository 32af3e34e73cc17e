/*
 * Finishes a test: starts the finish sound, then clears the fragment's state flags and shows its
 * idle screen without waiting for the sound to end.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import android.media.MediaPlayer
import talravel.by.alcoshow.R

internal class PlaySoundTask(
    private val fragment: MedTestFragment
) {
    operator fun invoke(){
        // The player is not kept: it is released when the sound ends, which starts before the
        // idle state is shown.
        MediaPlayer.create(fragment.context, R.raw.test_finished).apply { setOnCompletionListener { it.release() } }.start()

        with(fragment) {
            resetStateFlags()
            showIdleState()
        }
    }
}
