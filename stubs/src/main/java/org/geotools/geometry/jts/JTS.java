/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTS: only the members this project calls
 * (running JTS coordinates through a GeoAPI MathTransform).
 */
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Transforms JTS geometries, coordinates and coordinate arrays through a GeoAPI MathTransform, but
 * only two-dimensional ones: checkTwoDimensional throws MismatchedDimensionException for any
 * other, and z is copied across untransformed, whereas GeoTools also runs three-dimensional
 * transforms and writes the transformed z.
 */
public final class JTS {
    private JTS() {
    }

    /**
     * A copy of the geometry with every (x, y) transformed; z values are kept.
     */
    public static Geometry transform(Geometry p_Geometry, MathTransform p_Transform) throws MismatchedDimensionException, TransformException {
        checkTwoDimensional(p_Transform);
        Geometry copy = p_Geometry.copy();
        final TransformException[] failure = new TransformException[1];
        copy.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence p_Sequence, int p_Index) {
                if (failure[0] != null) {
                    return;
                }
                double[] point = { p_Sequence.getX(p_Index), p_Sequence.getY(p_Index) };
                try {
                    p_Transform.transform(point, 0, point, 0, 1);
                } catch (TransformException e) {
                    failure[0] = e;
                    return;
                }
                p_Sequence.setOrdinate(p_Index, CoordinateSequence.X, point[0]);
                p_Sequence.setOrdinate(p_Index, CoordinateSequence.Y, point[1]);
            }

            @Override
            public boolean isDone() {
                return failure[0] != null;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        copy.geometryChanged();
        return copy;
    }

    /**
     * Transforms one coordinate's (x, y) into p_Dest (a new coordinate when null), which is
     * returned; z is copied.
     */
    public static Coordinate transform(Coordinate p_Source, Coordinate p_Dest, MathTransform p_Transform) throws TransformException {
        checkTwoDimensional(p_Transform);
        double[] point = { p_Source.x, p_Source.y };
        p_Transform.transform(point, 0, point, 0, 1);
        Coordinate dest = p_Dest != null ? p_Dest : new Coordinate();
        dest.x = point[0];
        dest.y = point[1];
        dest.setZ(p_Source.getZ());
        return dest;
    }

    /**
     * Transforms interleaved (x, y) pairs; p_Src and p_Dest may be the same array.
     */
    public static void xform(MathTransform p_Transform, double[] p_Src, double[] p_Dest) throws TransformException {
        checkTwoDimensional(p_Transform);
        if (p_Src.length % 2 != 0 || p_Dest.length < p_Src.length) {
            throw new IllegalArgumentException("Source must hold (x, y) pairs and fit in the destination.");
        }
        p_Transform.transform(p_Src, 0, p_Dest, 0, p_Src.length / 2);
    }

    private static void checkTwoDimensional(MathTransform p_Transform) {
        if (p_Transform.getSourceDimensions() != 2 || p_Transform.getTargetDimensions() != 2) {
            throw new MismatchedDimensionException("Expected a 2D transform, got " + p_Transform.getSourceDimensions()
                    + "D to " + p_Transform.getTargetDimensions() + "D");
        }
    }
}
