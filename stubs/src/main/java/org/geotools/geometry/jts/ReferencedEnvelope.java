/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope: only the members this project
 * and the stand-ins call.
 */
package org.geotools.geometry.jts;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Envelope;
import org.opengis.geometry.BoundingBox;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * A JTS envelope with the CRS its coordinates are in (null when unknown).
 */
public class ReferencedEnvelope extends Envelope implements BoundingBox {
    /**
     * Keeps a JTS envelope together with its CRS and moves a box between CRSs by transforming 21
     * points along each edge through CRS.findMathTransform, then bounding the results.
     */
    private static final long serialVersionUID = 1L;
    /** Points taken along each edge when an envelope is transformed. */
    private static final int EDGE_POINTS = 21;
    private final CoordinateReferenceSystem m_CRS;

    /** An empty envelope. */
    public ReferencedEnvelope(CoordinateReferenceSystem p_CRS) {
        super();
        m_CRS = p_CRS;
    }

    public ReferencedEnvelope(double p_X1, double p_X2, double p_Y1, double p_Y2, CoordinateReferenceSystem p_CRS) {
        super(p_X1, p_X2, p_Y1, p_Y2);
        m_CRS = p_CRS;
    }

    public ReferencedEnvelope(Envelope p_Envelope, CoordinateReferenceSystem p_CRS) {
        super(p_Envelope);
        m_CRS = p_CRS;
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_CRS;
    }

    @Override
    public int getDimension() {
        return 2;
    }

    @Override
    public DirectPosition getLowerCorner() {
        return new DirectPosition2D(m_CRS, getMinX(), getMinY());
    }

    @Override
    public DirectPosition getUpperCorner() {
        return new DirectPosition2D(m_CRS, getMaxX(), getMaxY());
    }

    @Override
    public double getMinimum(int p_Dimension) {
        return p_Dimension == 0 ? getMinX() : checked(p_Dimension, getMinY());
    }

    @Override
    public double getMaximum(int p_Dimension) {
        return p_Dimension == 0 ? getMaxX() : checked(p_Dimension, getMaxY());
    }

    @Override
    public double getMedian(int p_Dimension) {
        return (getMinimum(p_Dimension) + getMaximum(p_Dimension)) / 2;
    }

    @Override
    public double getSpan(int p_Dimension) {
        return getMaximum(p_Dimension) - getMinimum(p_Dimension);
    }

    private static double checked(int p_Dimension, double p_Value) {
        if (p_Dimension != 1) {
            throw new IndexOutOfBoundsException("Dimension " + p_Dimension);
        }
        return p_Value;
    }

    @Override
    public boolean intersects(BoundingBox p_Bounds) {
        BoundingBox other = p_Bounds;
        try {
            // A box in another CRS is transformed into this one before the overlap test in this
            // stub; GeoTools instead throws MismatchedReferenceSystemException when the two CRSs
            // differ.
            if (m_CRS != null && p_Bounds.getCoordinateReferenceSystem() != null) {
                other = p_Bounds.toBounds(m_CRS);
            }
        } catch (TransformException e) {
            throw new IllegalArgumentException("Bounds cannot be brought into " + m_CRS.getName(), e);
        }
        return !isNull() && other.getMinX() <= getMaxX() && other.getMaxX() >= getMinX()
                && other.getMinY() <= getMaxY() && other.getMaxY() >= getMinY();
    }

    @Override
    public ReferencedEnvelope toBounds(CoordinateReferenceSystem p_TargetCRS) throws TransformException {
        return transform(getMinX(), getMinY(), getMaxX(), getMaxY(), m_CRS, p_TargetCRS);
    }

    /** This envelope in another CRS: the bounds of its outline, transformed. */
    public ReferencedEnvelope transform(CoordinateReferenceSystem p_TargetCRS, boolean p_Lenient) throws TransformException, FactoryException {
        // The lenient flag is ignored in this stub, while GeoTools passes it on when it looks up
        // the transform.
        return toBounds(p_TargetCRS);
    }

    /**
     * The envelope, in the target CRS, around the outline of a box in the source CRS (points along
     * every edge are transformed, so curved edges are covered). The same box when either CRS is
     * null or both are equal.
     */
    public static ReferencedEnvelope transform(double p_MinX, double p_MinY, double p_MaxX, double p_MaxY,
            CoordinateReferenceSystem p_SourceCRS, CoordinateReferenceSystem p_TargetCRS) throws TransformException {
        if (p_SourceCRS == null || p_TargetCRS == null || p_SourceCRS.equals(p_TargetCRS)) {
            return new ReferencedEnvelope(p_MinX, p_MaxX, p_MinY, p_MaxY, p_TargetCRS != null ? p_TargetCRS : p_SourceCRS);
        }
        MathTransform transform;
        try {
            transform = CRS.findMathTransform(p_SourceCRS, p_TargetCRS);
        } catch (FactoryException e) {
            throw new TransformException("No transform from " + p_SourceCRS.getName() + " to " + p_TargetCRS.getName(), e);
        }
        double[] points = new double[EDGE_POINTS * 4 * 2];
        int n = 0;
        for (int i = 0; i < EDGE_POINTS; i++) {
            double fx = p_MinX + (p_MaxX - p_MinX) * i / (EDGE_POINTS - 1);
            double fy = p_MinY + (p_MaxY - p_MinY) * i / (EDGE_POINTS - 1);
            points[n++] = fx;
            points[n++] = p_MinY;
            points[n++] = fx;
            points[n++] = p_MaxY;
            points[n++] = p_MinX;
            points[n++] = fy;
            points[n++] = p_MaxX;
            points[n++] = fy;
        }
        transform.transform(points, 0, points, 0, n / 2);
        ReferencedEnvelope result = new ReferencedEnvelope(p_TargetCRS);
        for (int i = 0; i < n; i += 2) {
            result.expandToInclude(points[i], points[i + 1]);
        }
        return result;
    }

    @Override
    public boolean equals(Object p_Other) {
        if (!(p_Other instanceof ReferencedEnvelope)) {
            return false;
        }
        CoordinateReferenceSystem other = ((ReferencedEnvelope) p_Other).m_CRS;
        return super.equals(p_Other) && (m_CRS == null ? other == null : m_CRS.equals(other));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "ReferencedEnvelope[" + getMinX() + " : " + getMaxX() + ", " + getMinY() + " : " + getMaxY() + "]";
    }
}
