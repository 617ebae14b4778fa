/*
 * Stand-in for GeoTools' org.geotools.referencing.operation.transform.ProjectiveTransform: only the
 * members this project calls.
 */
package org.geotools.referencing.operation.transform;

import java.awt.geom.AffineTransform;

import org.opengis.referencing.operation.MathTransform;

public final class ProjectiveTransform {
    private ProjectiveTransform() {
    }

    /** The GeoAPI transform for a Java2D affine transform (a copy of it). */
    public static MathTransform create(AffineTransform p_Transform) {
        return new AffineTransform2D(p_Transform);
    }
}
