package app.contract;

import p9.l_2;

public interface Mapper extends Property, l_2 {
    /**
     * Single-argument form; Supplier declares the no-argument get.
     */
    Object get(Object any);

    Options options();

    // Subtype of l_2
    interface Options extends Source, l_2 {}
}
