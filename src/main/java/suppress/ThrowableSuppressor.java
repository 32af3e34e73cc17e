/*
 * Attaches one throwable to another as suppressed, choosing Throwable.addSuppressed or the
 * inherited fallback by the runtime Android SDK level, which is read once through reflection and
 * cached.
 */
package suppress;

import app.compat.SuppressionCompat;
import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppressor extends SuppressionCompat {
    // An unknown SDK level counts as new enough.
    private final boolean isSdkAtLeast(int sdkVersion) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= sdkVersion;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        // Both arguments are checked before the SDK test, so a null input throws before any
        // suppression is attempted.
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed is used on API 19 or higher, or when the level is unknown; for
        // example, SDK_INT 18 goes to the superclass method.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    /**
     * Holder class whose static initializer runs on first access to sdkInt, so the reflective read
     * happens at most once per class loader.
     */
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; stays null off Android or when not positive.
        static {
            Integer num = null;
            Integer num2;
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                num2 = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable unused) {
                num2 = null;
            }
            if (num2 != null) {
                num = num2.intValue() > 0 ? num2 : null;
            }
            sdkInt = num;
        }
    }
}
