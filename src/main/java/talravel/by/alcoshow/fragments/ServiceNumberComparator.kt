/*
 * Orders Employer objects by service number; any other type fails the cast with
 * ClassCastException.
 */
package talravel.by.alcoshow.fragments

import talravel.by.alcoshow.data.Employer

class ServiceNumberComparator :
    Comparator<Any> {

    override fun compare(o1: Any, o2: Any): Int {
        return compareValues((o1 as Employer).serviceNumber, (o2 as Employer).serviceNumber)
    }
}
