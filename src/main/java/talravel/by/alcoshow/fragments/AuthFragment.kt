package talravel.by.alcoshow.fragments

import android.graphics.Bitmap
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.core.CaptureState
import app.res.DrawableIds
import com.vdt.face_recognition.sdk.Context
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef
import talravel.by.alcoshow.activities.SplashActivity
import java.time.LocalDateTime

class AuthFragment {

    /** На каждом тике останавливает таймер сна, если текущий экран не экран авторизации. */
    class IdleTimer(millisInFuture: Long, private val fragment: AuthFragment) :
        CountDownTimer(millisInFuture, 1000) {

        /**
         * Runs once a second because the timer interval is fixed at 1000 ms.
         */
        override fun onTick(millisUntilFinished: Long) {
            val navController = fragment.navController
            val currentDestination = navController.currentDestination
            // A null current destination also counts as not being the auth screen, so the sleep
            // timer is cancelled then too.
            val isAuthScreen = currentDestination?.id == DrawableIds.destinationAuth

            if (!isAuthScreen) {
                fragment.sleepTimer.cancel()
            }
        }

        /** По истечении времени передаём оверлей бездействия в [onIdleOverlayTap], если флаг захвата не установлен. */
        override fun onFinish() {
            val instance = fragment
            if (!instance.isCaptureFlag) {
                val binding = instance.binding
                instance.onIdleOverlayTap(binding.idleOverlay)
            }
        }
    }

    /** Обработчик нового [CaptureState]: обновляет состояние фрагмента. */
    private class OnResultCallback(private val fragment: AuthFragment) : Lambda<Unit>(1), (CaptureState) -> Unit {

        override operator fun invoke(p1: CaptureState) {
            onItemReceived(p1)
        }

        fun onItemReceived(captureState: CaptureState) {
            // The received state is not passed on; every emission just triggers updateState.
            fragment.updateState()
        }
    }

    /***
     * Передаёт [Context] из [ref] в faceDetector.
     */
    private class CameraInitializer(private val ref: ObjectRef<Any?>) : Lambda<Unit>(0), () -> Unit {

        override operator fun invoke() {
            initCamera()
        }

        fun initCamera() {
            // The element must hold a Context by the time this runs; a null or other type throws
            // on the cast.
            SplashActivity.companion.faceDetector.process(ref.element as Context)
        }
    }

    /***
     * Передаёт [context] в matcherModule.
     */
    private class HandlerInitializer(private val context: Context) : Lambda<Unit>(0), () -> Unit {

        override operator fun invoke() {
            initHandler()
        }

        fun initHandler() {
            SplashActivity.companion.matcherModule.process(context)
        }
    }

    private class SdkInitializer(private val context: Context) : Lambda<Context>(0), () -> Context {

        override operator fun invoke(): Context {
            val companion = SplashActivity.companion
            companion.faceFitter.process(context)
            companion.faceTemplateExtractor.process(context)
            companion.livenessEstimator.process(context)
            // Returns the same context it was given, so the caller can pass it on.
            return context
        }
    }

    private fun backToBlocker(fragment: AuthFragment) {
        Log.i("DDD1", "Try to back to blocker_fragment")
        val navController = fragment.navController
        // The blocker destination stays on top because inclusive is false; if it is not on the
        // back stack, nothing is popped.
        navController.popBackStack(DrawableIds.destinationBlocker, false)
    }

    /***
     * Масштабируем кадр до 960×1280 и передаём его вместе с текущим временем во viewModel.
     */
    private fun scaleBitmap(fragment: AuthFragment, bitmap: Bitmap) {
        // The size is fixed at 960×1280 (3:4), so frames with another aspect ratio are stretched,
        // not cropped.
        val scaledCapture = Bitmap.createScaledBitmap(bitmap, 960, 1280, true)
        fragment.cameraViewModel.submit(Pair(scaledCapture, LocalDateTime.now()))
    }

    /***
     * Анимация показа / скрытия [view] в зависимости от [visible].
     * При показе — увеличение с небольшим «отскоком», при скрытии — уменьшение и GONE.
     */
    private fun animateOverlay(visible: Boolean, fragment: AuthFragment, view: View) {
        // The isRecognitionPending flag makes repeated show or hide calls no-ops, so a running
        // animation is not restarted.
        if (visible && !fragment.isRecognitionPending) {
            fragment.isRecognitionPending = true
            view.scaleX = 0f
            view.scaleY = 0f
            view.visibility = View.VISIBLE
            // Scales from 0 to 1.1, then scaleUp settles it back to 1, which gives the bounce.
            view.animate()
                .scaleX(1.1f).scaleY(1.1f)
                .withEndAction { scaleUp(view) }
                .start()
        } else if (!visible && fragment.isRecognitionPending) {
            fragment.isRecognitionPending = false
            view.animate()
                .scaleX(0.001f).scaleY(0.001f).setDuration(300L)
                .withEndAction { hideView(view) }
                .start()
        }
    }

    private fun scaleUp(view: View) {
        view.animate().scaleX(1f).scaleY(1f).start()
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

        override fun onChanged(value: Any?) {
            function.invoke(value)
        }

        override fun equals(other: Any?): Boolean {
            // Two wrappers of the same function are equal, so removeObserver with a fresh wrapper
            // finds the original.
            return other is Observer<*>
                    && other is FunctionAdapter
                    && getFunctionDelegate() == other.getFunctionDelegate()
        }

        override fun hashCode(): Int {
            // Matches equals, which compares only the wrapped function.
            return getFunctionDelegate().hashCode()
        }

        override fun getFunctionDelegate(): Function<*> {
            return function
        }
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val fragment: Fragment
    ) : Lambda<CreationExtras>(0), () -> CreationExtras {

        override operator fun invoke(): CreationExtras {
            // Only when no producer is given does it fall back to the activity's default extras.
            extrasProducer?.invoke()?.let { return it }
            return fragment.requireActivity().defaultViewModelCreationExtras
        }
    }

    class ViewModelFactoryProvider(private val fragment: Fragment) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {

        override operator fun invoke(): ViewModelProvider.Factory {
            // The factory, store and extras come from the activity, so the ViewModel is shared
            // with the activity; requireActivity throws if the fragment is not attached.
            return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }

    class ViewModelStoreProvider(private val fragment: Fragment) : Lambda<ViewModelStore>(0), () -> ViewModelStore {

        override operator fun invoke(): ViewModelStore {
            return fragment.requireActivity().viewModelStore
        }
    }
}
