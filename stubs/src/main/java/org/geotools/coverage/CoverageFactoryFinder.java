/*
 * Stand-in for GeoTools' org.geotools.coverage.CoverageFactoryFinder: only the members this project
 * calls.
 */
package org.geotools.coverage;

import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.util.factory.Hints;

public final class CoverageFactoryFinder {
    private static final GridCoverageFactory s_Factory = new GridCoverageFactory();

    private CoverageFactoryFinder() {
    }

    /** The one grid coverage factory; hints (may be null) do not choose among others. */
    public static GridCoverageFactory getGridCoverageFactory(Hints p_Hints) {
        return s_Factory;
    }
}
