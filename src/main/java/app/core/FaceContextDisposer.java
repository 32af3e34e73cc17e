/*
 * Singleton helper that disposes a face-recognition SDK Context, skipping null or already disposed
 * contexts and swallowing any Exception the check or dispose throws.
 */
package app.core;

import com.vdt.face_recognition.sdk.Context;

public final class FaceContextDisposer {
    public static final FaceContextDisposer INSTANCE = new FaceContextDisposer();

    private FaceContextDisposer() {
    }

    public final void dispose(Context context) {
        if (context == null) return;
        try {
            if (!context.isDisposed()) context.dispose();
        }
        catch (Exception unused) { /* ignore cleanup failures */ }
    }
}
