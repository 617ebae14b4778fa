/*
 * Stand-in for GeoTools' org.geotools.factory.CommonFactoryFinder: only the members this project
 * calls.
 */
package org.geotools.factory;

import org.geotools.filter.FilterFactoryImpl;
import org.geotools.util.factory.Hints;
import org.opengis.filter.FilterFactory;

public final class CommonFactoryFinder {
    private static final FilterFactory s_FilterFactory = new FilterFactoryImpl();

    private CommonFactoryFinder() {
    }

    /** The one filter factory; hints (may be null) do not choose among others. */
    public static FilterFactory getFilterFactory(Hints p_Hints) {
        return s_FilterFactory;
    }
}
