package app.contract;

import p9.a_2;

public interface Supplier extends Property, a_2 {
    /**
     * Takes no argument, unlike Mapper.get, which maps a given object.
     */
    Object get();
}
