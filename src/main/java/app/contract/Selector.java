package app.contract;

/**
 * matches accepts any object, so callers may pass values of unrelated types.
 */
public interface Selector extends Named {
    String getLabel();

    boolean matches(Object any);
}
