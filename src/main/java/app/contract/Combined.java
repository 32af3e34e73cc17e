/*
 * Joins Mapper and KProperty into a single interface that declares no members of its own.
 */
package app.contract;

import kotlin.reflect.KProperty;

public interface Combined extends Mapper, KProperty {}
