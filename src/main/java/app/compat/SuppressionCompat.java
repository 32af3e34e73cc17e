/*
 * Finds Throwable's addSuppressed and getSuppressed methods by reflection, once, in a nested
 * holder class. The addSuppressed hook then calls the found method, and does nothing if the
 * runtime has no such method. Any throwable from that reflective call is rethrown unchecked by a
 * generic helper. defaultPlatformRandom does not depend on the reflection lookup.
 */
package app.compat;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

/**
 * Base for the platform hooks below; subclasses may override defaultPlatformRandom, which builds a new
 * FallbackThreadLocalRandom on every call.
 */
public abstract class SuppressionCompat {

    /**
     * This holder's static initializer runs the first time one of its fields is read, so
     * Throwable's public methods are scanned only once. Each Method field stays null when no match
     * is found.
     */
    private static final class SuppressionMethods {
        public static final SuppressionMethods INSTANCE = new SuppressionMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        private SuppressionMethods() {
        }

        static {
            Method addSuppressed = null;
            Method getSuppressed = null;
            Method[] throwableMethods = Throwable.class.getMethods();
            int index = 0;

            // Looks up Throwable.addSuppressed(Throwable) reflectively; it is missing on older runtimes
            for(int length = throwableMethods.length; index < length; ++index) {
                Method method = throwableMethods[index];
                boolean matches = Intrinsics.areEqual(method.getName(),"addSuppressed");
                if (matches) {
                    Class[] parameterTypes = method.getParameterTypes();
                    // singleOrNull gives null for zero or several parameters, so only an
                    // addSuppressed that takes exactly one Throwable is accepted.
                    matches = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                } else {
                    matches = false;
                }

                if (matches) {
                    addSuppressed = method;
                    break;
                }
            }

            addSuppressedMethod = addSuppressed;
            index = 0;

            // getSuppressed is matched by name alone, and the first match in getMethods order is
            // kept.
            for(int length = throwableMethods.length; index < length; ++index) {
                Method method = throwableMethods[index];
                boolean matches = Intrinsics.areEqual(method.getName(),"getSuppressed");
                if (matches) {
                    getSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public Random defaultPlatformRandom() {
        return new FallbackThreadLocalRandom();
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Method addSuppressedMethod = SuppressionMethods.addSuppressedMethod;
            // On runtimes that lack addSuppressed the call is skipped, so the second exception is
            // not attached to the first.
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // Method.invoke wraps failures inside addSuppressed in InvocationTargetException, and
            // that wrapper is rethrown as is. rethrow is declared to return a value only so that
            // this throw statement compiles; it never returns.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
