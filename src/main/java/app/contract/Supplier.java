/*
 * KProperty that is also a no-argument Function0, adding a get() with no parameters.
 */
package app.contract;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface Supplier extends KProperty, Function0 {
    Object get();
}
