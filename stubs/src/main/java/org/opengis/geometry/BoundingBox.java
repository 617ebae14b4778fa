/*
 * Stand-in for GeoTools' org.opengis.geometry.BoundingBox (not part of GeoAPI 3.0.2): only the
 * members this project calls.
 */
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * A two-dimensional envelope with its coordinate reference system.
 */
public interface BoundingBox extends Envelope {
    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();

    double getWidth();

    double getHeight();

    /**
     * True when this box and the given one share at least one point. A box in another CRS is
     * transformed into this one first.
     */
    boolean intersects(BoundingBox p_Bounds);

    /**
     * This box in the given CRS: the same box when the CRSs are equal, else the box around its
     * transformed outline.
     */
    BoundingBox toBounds(CoordinateReferenceSystem p_TargetCRS) throws TransformException;
}
