/*
 * Stand-in for GeoTools' org.geotools.util.factory.GeoTools: only the members this project calls.
 */
package org.geotools.util.factory;

public final class GeoTools {
    private GeoTools() {
    }

    /** A new, empty set of hints. */
    public static Hints getDefaultHints() {
        return new Hints();
    }
}
