/*
 * Mixes KProperty with Function1, adding get(Object) and options(), which returns a
 * Source-and-Function1 type.
 */
package app.contract;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public interface Mapper extends KProperty, Function1 {
    Object get(Object any);

    Options options();

    // Subtype of Function1
    interface Options extends Source, Function1 {}
}
