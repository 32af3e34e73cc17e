/*
 * Drives CameraX for one activity: initCamera waits for the ProcessCameraProvider, then bindCamera
 * builds a new Preview, ImageAnalysis and HD VideoCapture, unbinds everything and binds them to
 * the activity for the current lensFacing, then calls onReady on the main thread. The preview,
 * imageAnalysis and videoCapture fields stay null until that first bind finishes, and each rebind
 * replaces all three. Surfaces and analyzers must therefore be attached inside or after onReady,
 * and again after every rebind. lensFacing is read only at bind time; isTerminalMode forces the
 * back lens and keeps video capture out of the bound group.
 */
package app.core;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapture;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import talravel.by.alcoshow.activities.SplashActivity;

public final class CameraController {

    /**
     * Serves as the context for the provider and main executor and as the LifecycleOwner the
     * camera is bound to.
     */
    private final AppCompatActivity activity;

    /**
     * This and the use case fields below are null until bindCamera first completes and are
     * replaced on each bind.
     */
    private ProcessCameraProvider cameraProvider;

    private Preview preview;

    private ImageAnalysis imageAnalysis;

    private Recorder recorder;

    private VideoCapture<Recorder> videoCapture;
    private final ExecutorService executor;

    /**
     * Only LENS_FACING_FRONT or LENS_FACING_BACK is ever assigned; starts at LENS_FACING_FRONT.
     */
    private int lensFacing;

    public CameraController(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;

        // Общий однопоточный экзекьютор для ImageAnalysis
        // Analyzer callbacks therefore run one at a time, in order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Reads the field at call time, so the callback in attachPreview gets the Preview created by
     * the rebind it waited for.
     */
    public static final Preview getPreview(CameraController controller) { return controller.preview; }

    /**
     * Example: back lens, switchCamera false, not isTerminalMode: the lens becomes front, the
     * camera rebinds, and the surface goes to the new Preview. In every other case the surface is
     * set on the current Preview, if there is one.
     */
    public final void attachPreview(Preview.SurfaceProvider surfaceProvider, boolean switchCamera) {
        Intrinsics.checkNotNullParameter(surfaceProvider, "surfaceProvider");

        // Back lens with no switch request outside fixed-lens mode flips to the front and rebinds before
        // attaching the surface.
        if (lensFacing == CameraSelector.LENS_FACING_BACK && !switchCamera && !SplashActivity.Companion.isTerminalMode()) {
            toggleLensFacing();
            // The surface is attached only after the asynchronous rebind, because the Preview is
            // replaced during it.
            initCamera(() -> {
                Preview preview = getPreview(this);
                if (preview != null) preview.setSurfaceProvider(surfaceProvider);
                return Unit.INSTANCE;
            });
        } else {
            // Before the first bind this is null and the surface provider is simply not set.
            Preview preview = this.preview;
            if (preview != null)
                preview.setSurfaceProvider(surfaceProvider);
        }
    }

    public final void attachPreview(Preview.SurfaceProvider surfaceProvider) {
        attachPreview(surfaceProvider, false);
    }

    /**
     * Behaves like the one-argument attachPreview, so it can still flip a back lens to front
     * outside isTerminalMode.
     */
    public final void startPreview(Preview.SurfaceProvider surfaceProvider) {
        attachPreview(surfaceProvider, false);
    }

    /**
     * Leaves ImageAnalysis bound; setAnalyzer can attach a new analyzer later. Before the first
     * bind this does nothing.
     */
    public final void stopAnalysis() {
        ImageAnalysis analysis = imageAnalysis;
        if (analysis != null)
            analysis.clearAnalyzer();
    }

    /**
     * Null before the first bind; in isTerminalMode it is built but not bound to the camera.
     */
    public final VideoCapture<Recorder> getVideoCapture() {
        return videoCapture;
    }

    /**
     * May be called again to rebind; each call discards the previous use cases along with their
     * analyzer and surface.
     */
    public final void initCamera(Function0<Unit> onReady) {
        Intrinsics.checkNotNullParameter(onReady, "onReady");

        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);

        // Set before binding, so the camera selector built in bindCamera uses the back lens.
        if (SplashActivity.Companion.isTerminalMode())
            lensFacing = CameraSelector.LENS_FACING_BACK;

        // Runs bindCamera on the main thread, so onReady is invoked there as well.
        future.addListener(() -> bindCamera(this, future, onReady),
                ContextCompat.getMainExecutor(activity));
    }

    public final void toggleLensFacing() {
        // Changes only the field; the camera keeps its current lens until the next initCamera.
        Log.i("DDD1", "Lensfacing: " + lensFacing);
        // Any value other than LENS_FACING_FRONT becomes LENS_FACING_FRONT.
        lensFacing = (lensFacing == CameraSelector.LENS_FACING_FRONT)
                ? CameraSelector.LENS_FACING_BACK
                : CameraSelector.LENS_FACING_FRONT;
        Log.i("DDD1", "Lensfacing: " + lensFacing);
    }

    /**
     * Регистрируем анализатор кадров. Один executor — из конструктора.
     */
    public final void setAnalyzer(ImageAnalysis.Analyzer analyzer) {
        Intrinsics.checkNotNullParameter(analyzer, "analyzer");
        // Applies only to the current ImageAnalysis; it is lost on rebind, and it is dropped if
        // called before the first bind.
        ImageAnalysis analysis = imageAnalysis;
        if (analysis != null)
            analysis.setAnalyzer(executor, analyzer);
    }

    /**
     * Any failure, such as an ExecutionException from the future or a binding error, propagates
     * unchanged and skips onReady.
     */
    private static void bindCamera(
            CameraController controller,
            ListenableFuture<ProcessCameraProvider> future,
            Function0<Unit> onReady) {
        try {
            Intrinsics.checkNotNullParameter(controller, "this$0");
            Intrinsics.checkNotNullParameter(future, "$future");
            Intrinsics.checkNotNullParameter(onReady, "$onReady");

            // Does not block, because the listener runs only after the future has completed.
            controller.cameraProvider = future.get();

            controller.preview = new Preview.Builder().build();

            // Uses lensFacing as it is at this moment, so toggleLensFacing or isTerminalMode must
            // take effect before the listener runs.
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(controller.lensFacing).build();
            Intrinsics.checkNotNullExpressionValue(cameraSelector, "build(...)");

            // Frames that arrive while the analyzer is busy replace the pending one instead of
            // queueing on the single executor.
            controller.imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // Built before the video capture, whose builder needs it; it is never added to the group.
            Recorder.Builder builder = new Recorder.Builder();
            builder.setQualitySelector(QualitySelector.from(Quality.HD));
            controller.recorder = builder.build();

            Recorder recorder = controller.recorder;
            Intrinsics.checkNotNull(recorder);

            VideoCapture.Builder<Recorder> videoCaptureBuilder = new VideoCapture.Builder<>(recorder);
            // Recorded video is mirrored only when the front lens is in use.
            videoCaptureBuilder.setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY);
            controller.videoCapture = videoCaptureBuilder.build();

            ProcessCameraProvider localProvider = controller.cameraProvider;
            // The provider is process-wide, so this releases the previous binds and any use cases
            // bound elsewhere in the app.
            if (localProvider != null)
                localProvider.unbindAll();

            UseCaseGroup.Builder groupBuilder = new UseCaseGroup.Builder();
            Preview p = controller.preview;
            Intrinsics.checkNotNull(p);
            groupBuilder.addUseCase(p);

            ImageAnalysis imageAnalysis = controller.imageAnalysis;
            Intrinsics.checkNotNull(imageAnalysis);
            groupBuilder.addUseCase(imageAnalysis);

            // The video capture joins the group only outside fixed-lens mode.
            if (!SplashActivity.Companion.isTerminalMode()) {
                VideoCapture<Recorder> videoCapture = controller.videoCapture;
                Intrinsics.checkNotNull(videoCapture);
                groupBuilder.addUseCase(videoCapture);
            }

            UseCaseGroup useCaseGroup = groupBuilder.build();
            Intrinsics.checkNotNullExpressionValue(useCaseGroup, "build(...)");

            ProcessCameraProvider bindProvider = controller.cameraProvider;
            if (bindProvider != null) {
                // The camera then runs only while the activity is started and is released when it
                // is destroyed.
                bindProvider.bindToLifecycle(
                        controller.activity,
                        cameraSelector,
                        useCaseGroup
                );
            }

            // Reached only when every step above has succeeded.
            onReady.invoke();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void attachPreview$default(
            CameraController thisObj,
            Preview.SurfaceProvider surfaceProvider,
            boolean switchCamera,
            int mask,
            Object any) {
        // Example: with mask 2 and switchCamera true, false is still passed on; with mask 0, true
        // is passed through.
        if ((mask & 2) != 0)
            switchCamera = false;
        thisObj.attachPreview(surfaceProvider, switchCamera);
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
