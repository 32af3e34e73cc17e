package app.core;

import android.util.Log;

import androidx.appcompat.app.c_2;
import androidx.camera.core.f_2;

import g0.g_2;

import h0.k1_2;
import h0.o0_2;
import h0.v_2;
import h0.y_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import talravel.by.alcoshow.activities.SplashActivity;

import t.n1_2;
import t.o_2;
import t.v0_2;

public final class CameraController {

    private final c_2 activity;

    private g_2 cameraProvider;

    private v0_2 preview;

    private f_2 imageAnalysis;

    private o0_2 imageCapture;

    private k1_2 viewPort;
    private final ExecutorService executor;

    /**
     * Only 0 or 1 is ever assigned; starts at 0.
     */
    private int lensFacing;

    public CameraController(c_2 activity) {
        q9.l_2.f(activity, "activity");
        this.activity = activity;

        // Общий однопоточный экзекьютор для ImageAnalysis
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // Analyzer callbacks therefore run one at a time, in order.
        this.executor = singleThreadExecutor;
    }

    public static final v0_2 getPreview(CameraController controller) { return controller.preview; }

    public final void attachPreview(v0_2.c_2 surfaceProvider, boolean switchCamera) {
        q9.l_2.f(surfaceProvider, "surfaceProvider");

        // Lens 1 with no switch request outside fixed-lens mode flips to lens 0 and rebinds before
        // attaching the surface.
        if (lensFacing == 1 && !switchCamera && !SplashActivity.companion.isFixedLensMode()) {
            toggleLensFacing();
            initCamera(() -> {
                // Read after rebinding, so the surface goes to the new preview.
                v0_2 preview = getPreview(this);
                if (preview != null) preview.i0(surfaceProvider);
                return c9.x_2.a;
            });
        } else {
            // Before the first bind this is null and the surface is dropped.
            v0_2 preview = this.preview;
            if (preview != null)
                preview.i0(surfaceProvider);
        }
    }

    public final void stopAnalysis() {
        f_2 analysis = imageAnalysis;
        if (analysis != null)
            analysis.b0();
    }

    public final k1_2 getViewPort() {
        return viewPort;
    }

    public final void initCamera(p9.a_2 onReady) {
        q9.l_2.f(onReady, "onReady");

        final x5.a_2 future = g_2.i.b(activity);

        // Set before binding, so the camera config built in bindCamera uses lens 1.
        if (SplashActivity.companion.isFixedLensMode())
            lensFacing = 1;

        future.a(() -> bindCamera(this, future, onReady),
                androidx.core.content.a_2.h(activity));
    }

    public final void toggleLensFacing() {
        Log.i("DDD1", "Lensfacing: " + lensFacing);
        // Any value other than 0 becomes 0.
        lensFacing = (lensFacing == 0)
                ? 1
                : 0;
        Log.i("DDD1", "Lensfacing: " + lensFacing);
    }

    /**
     * Регистрируем анализатор кадров. Один executor — из конструктора.
     */
    public final void setAnalyzer(f_2.a_2 analyzer) {
        q9.l_2.f(analyzer, "analyzer");
        f_2 analysis = imageAnalysis;
        // No-op until bindCamera has created the analysis use case.
        if (analysis != null)
            analysis.o0(executor, analyzer);
    }

    private static void bindCamera(
            CameraController $this,
            x5.a_2 future,
            p9.a_2 onReady) {
        try {
            q9.l_2.f($this, "this$0");
            q9.l_2.f(future, "$future");
            q9.l_2.f(onReady, "$onReady");

            $this.cameraProvider = (g_2) future.get();

            $this.preview = new v0_2.a_2().c();

            o_2 cameraConfig = new o_2.a_2().b($this.lensFacing).a();
            q9.l_2.e(cameraConfig, "build(...)");

            $this.imageAnalysis = new androidx.camera.core.f_2.c_2()
                    .f(0)
                    .c();

            // Built before the viewport, whose builder needs it; it is never added to the group.
            o0_2.h_2 builder = new o0_2.h_2();
            builder.d(y_2.d(v_2.b));
            $this.imageCapture = builder.b();

            o0_2 capture = $this.imageCapture;
            q9.l_2.c(capture);

            k1_2.d_2 viewPortBuilder = new k1_2.d_2(capture);
            viewPortBuilder.i(2);
            $this.viewPort = viewPortBuilder.c();

            g_2 localProvider = $this.cameraProvider;
            if (localProvider != null)
                localProvider.s();

            n1_2.a_2 groupBuilder = new n1_2.a_2();
            v0_2 p = $this.preview;
            q9.l_2.c(p);
            groupBuilder.a(p);

            f_2 imageAnalysis = $this.imageAnalysis;
            q9.l_2.c(imageAnalysis);
            groupBuilder.a(imageAnalysis);

            // The viewport joins the group only outside fixed-lens mode.
            if (!SplashActivity.companion.isFixedLensMode()) {
                k1_2 vp = $this.viewPort;
                q9.l_2.c(vp);
                groupBuilder.a(vp);
            }

            n1_2 useCaseGroup = groupBuilder.b();
            q9.l_2.e(useCaseGroup, "build(...)");

            g_2 bindProvider = $this.cameraProvider;
            // Without a provider binding is skipped, yet onReady still runs.
            if (bindProvider != null) {
                bindProvider.g(
                        $this.activity,
                        cameraConfig,
                        useCaseGroup
                );
            }

            onReady.a();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void attachPreview$default(
            CameraController thisObj,
            v0_2.c_2 surfaceProvider,
            boolean switchCamera,
            int mask,
            Object any) {
        // Mask 2 marks switchCamera as omitted, giving false; mask 0 keeps the passed value.
        if ((mask & 2) != 0)
            switchCamera = false;
        thisObj.attachPreview(surfaceProvider, switchCamera);
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets checked throwables escape undeclared; the return type allows "throw
        // rethrow(t)".
        throw (T) thrown;
    }
}
