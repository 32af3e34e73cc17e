package app.contract;

import c9.c_2;

/**
 * Declares no members; it only joins Holder with the imported type.
 */
public interface Source extends Holder, c_2 {}
