/*
 * Orders saves through their own compareTo, which puts larger (newer) timestamps first.
 */
package com.fenletec.world.building;

import java.util.Comparator;

final class SaveFileComparator implements Comparator {
    /** Compares two {@link SaveFile}s. */
    @Override
    public final int compare(Object b, Object a) {
        return ((Comparable)b).compareTo(a);
    }
}
