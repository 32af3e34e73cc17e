package app.contract;

import kotlin.reflect.KFunction;
import kotlin.reflect.KProperty;

/**
 * Declares no members; it only joins KProperty.Accessor with KFunction.
 */
public interface Source extends KProperty.Accessor, KFunction {}
