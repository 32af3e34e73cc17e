/*
 * KDeclarationContainer that also exposes a label and a matches test on any object.
 */
package app.contract;

import kotlin.reflect.KDeclarationContainer;

public interface Selector extends KDeclarationContainer {
    String getLabel();

    boolean matches(Object any);
}
