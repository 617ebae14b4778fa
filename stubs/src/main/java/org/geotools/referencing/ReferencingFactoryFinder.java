/*
 * Stand-in for GeoTools' org.geotools.referencing.ReferencingFactoryFinder: only the members this
 * project calls.
 */
package org.geotools.referencing;

import org.geotools.referencing.operation.DefaultMathTransformFactory;
import org.geotools.util.factory.Hints;
import org.opengis.referencing.operation.MathTransformFactory;

public final class ReferencingFactoryFinder {
    private static final MathTransformFactory s_MathTransformFactory = new DefaultMathTransformFactory();

    private ReferencingFactoryFinder() {
    }

    /** The one math transform factory; hints (may be null) do not choose among others. */
    public static MathTransformFactory getMathTransformFactory(Hints p_Hints) {
        return s_MathTransformFactory;
    }
}
