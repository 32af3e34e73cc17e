/*
 * Supplies one shared function object, INSTANCE, which Kotlin's joinToString calls once per
 * element; invoke casts the element to String and format hands it back as the CharSequence to
 * append.
 */
package app.prefs;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Passes each chat id through unchanged when the ids are joined. */
final class IdentityTransform extends Lambda<CharSequence> implements Function1<Object, CharSequence> {
    public static final IdentityTransform INSTANCE;

    static {
        IdentityTransform identityTransform = new IdentityTransform();
        INSTANCE = identityTransform;
    }

    IdentityTransform() {
        super(1);
    }

    public final CharSequence format(String text) {
        return text;
    }

    @Override
    public CharSequence invoke(Object o) {
        // Any element that is not a String fails this cast with ClassCastException.
        return format((String) o);
    }
}
