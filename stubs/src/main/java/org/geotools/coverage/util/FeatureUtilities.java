/*
 * Stand-in for GeoTools' org.geotools.coverage.util.FeatureUtilities: only the members this project
 * calls.
 */
package org.geotools.coverage.util;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class FeatureUtilities {
    private FeatureUtilities() {
    }

    /**
     * The exterior ring of a JTS polygon as a Java2D polygon, each vertex run through the transform
     * and rounded to the nearest integer (holes are left out).
     */
    public static java.awt.Polygon convertPolygon(Polygon p_Polygon, MathTransform p_Transform) throws TransformException {
        Coordinate[] ring = p_Polygon.getExteriorRing().getCoordinates();
        double[] points = new double[ring.length * 2];
        for (int i = 0; i < ring.length; i++) {
            points[2 * i] = ring[i].x;
            points[2 * i + 1] = ring[i].y;
        }
        p_Transform.transform(points, 0, points, 0, ring.length);
        java.awt.Polygon polygon = new java.awt.Polygon();
        for (int i = 0; i < ring.length; i++) {
            polygon.addPoint((int) Math.round(points[2 * i]), (int) Math.round(points[2 * i + 1]));
        }
        return polygon;
    }
}
