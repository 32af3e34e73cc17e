package app.prefs;

import p9.l_2;
import app.util.m_2;

/** Passes each chat id through unchanged when the ids are joined. */
final class IdentityTransform extends m_2 implements l_2 {
    /**
     * The transform holds no state, so one shared instance serves every join.
     */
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

    /**
     * The argument must be a String, or the cast throws ClassCastException.
     */
    @Override
    public Object k(Object o) {
        return format((String) o);
    }
}
