/*
 * Wraps a GeoTools MathTransform, found once in the constructor between the GeoTools CRSs of two
 * CerpCRSs, and applies it to single coordinates or to whole JTS geometries. Both transform
 * methods throw TransformException for any result with a NaN or infinite x or y. Only x and y pass
 * through the transform, and a coordinate's z is carried over unchanged.
 */
package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.Preconditions;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Transforms coordinates and JTS geometries from one CerpCRS to another (x or longitude first).
 */
public class CoordinateTransformer {

    private final CerpCRS m_From;
    private final CerpCRS m_To;
    private final MathTransform m_Transform;

    public CoordinateTransformer(CerpCRS p_From, CerpCRS p_To) throws FactoryException {
        Preconditions.checkNotNull(p_From, "From CRS argument cannot be null.");
        Preconditions.checkNotNull(p_To, "To CRS argument cannot be null.");
        m_From = p_From;
        m_To = p_To;
        // A FactoryException from the lookup passes out of the constructor, so no transformer
        // exists without a transform.
        m_Transform = CRS.findMathTransform(p_From.getGeotoolsCRS(), p_To.getGeotoolsCRS());
    }

    public CerpCRS getFromCRS() {
        return m_From;
    }

    public CerpCRS getToCRS() {
        return m_To;
    }

    public MathTransform getTransform() {
        return m_Transform;
    }

    /** The transformed coordinate (z is kept). */
    public Coordinate transform(Coordinate p_Coordinate) throws TransformException {
        // One point is transformed in place in a two-element array that serves as both source and
        // target, so z never enters the 2D transform.
        double[] point = {p_Coordinate.x, p_Coordinate.y};
        m_Transform.transform(point, 0, point, 0, 1);
        checkFinite(point, p_Coordinate);
        return new Coordinate(point[0], point[1], p_Coordinate.getZ());
    }

    private static void checkFinite(double[] p_Point, Object p_Source) throws TransformException {
        if (Double.isNaN(p_Point[0]) || Double.isNaN(p_Point[1]) || Double.isInfinite(p_Point[0])
            || Double.isInfinite(p_Point[1])) {
            throw new TransformException("Unable to transform " + p_Source);
        }
    }

    /** A transformed copy of the geometry. */
    public Geometry transform(Geometry p_Geometry) throws TransformException {
        // Target coordinates are checked against source coordinates by the same index, so an
        // exception names the source coordinate that failed.
        Geometry copy = JTS.transform(p_Geometry, m_Transform);
        Coordinate[] sources = p_Geometry.getCoordinates();
        Coordinate[] targets = copy.getCoordinates();
        for (int i = 0; i < targets.length; i++) {
            checkFinite(new double[] {targets[i].x, targets[i].y}, sources[i]);
        }
        return copy;
    }
}
