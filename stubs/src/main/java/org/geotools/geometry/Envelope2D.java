/*
 * Stand-in for GeoTools' org.geotools.geometry.Envelope2D: only the members this project calls.
 */
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.geometry.BoundingBox;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * A Java2D rectangle (x, y, width, height) with the CRS its coordinates are in (null when unknown).
 */
public class Envelope2D extends Rectangle2D.Double implements BoundingBox {
    private static final long serialVersionUID = 1L;
    /**
     * equals and hashCode are inherited from Rectangle2D unchanged, so two envelopes with the same
     * rectangle are equal whatever their CRS; GeoTools' Envelope2D also compares the CRS.
     */
    private CoordinateReferenceSystem m_CRS;

    /** An empty envelope without CRS. */
    public Envelope2D() {
        super();
    }

    public Envelope2D(CoordinateReferenceSystem p_CRS, double p_X, double p_Y, double p_Width, double p_Height) {
        super(p_X, p_Y, p_Width, p_Height);
        m_CRS = p_CRS;
    }

    /** A copy of the first two dimensions of an envelope. */
    public Envelope2D(Envelope p_Envelope) {
        super(p_Envelope.getMinimum(0), p_Envelope.getMinimum(1), p_Envelope.getSpan(0), p_Envelope.getSpan(1));
        m_CRS = p_Envelope.getCoordinateReferenceSystem();
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_CRS;
    }

    public void setCoordinateReferenceSystem(CoordinateReferenceSystem p_CRS) {
        m_CRS = p_CRS;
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
        switch (p_Dimension) {
            case 0:
                return getMinX();
            case 1:
                return getMinY();
            default:
                throw new IndexOutOfBoundsException("Dimension " + p_Dimension);
        }
    }

    @Override
    public double getMaximum(int p_Dimension) {
        switch (p_Dimension) {
            case 0:
                return getMaxX();
            case 1:
                return getMaxY();
            default:
                throw new IndexOutOfBoundsException("Dimension " + p_Dimension);
        }
    }

    @Override
    public double getMedian(int p_Dimension) {
        return (getMinimum(p_Dimension) + getMaximum(p_Dimension)) / 2;
    }

    @Override
    public double getSpan(int p_Dimension) {
        return getMaximum(p_Dimension) - getMinimum(p_Dimension);
    }

    /**
     * True when the boxes share a point (touching edges count); a box in another CRS is brought
     * into this one first.
     */
    @Override
    public boolean intersects(BoundingBox p_Bounds) {
        BoundingBox other = p_Bounds;
        try {
            if (m_CRS != null && p_Bounds.getCoordinateReferenceSystem() != null) {
                other = p_Bounds.toBounds(m_CRS);
            }
        } catch (TransformException e) {
            throw new IllegalArgumentException("Bounds cannot be brought into " + m_CRS.getName(), e);
        }
        return !isEmpty() && other.getMinX() <= getMaxX() && other.getMaxX() >= getMinX()
                && other.getMinY() <= getMaxY() && other.getMaxY() >= getMinY();
    }

    @Override
    public BoundingBox toBounds(CoordinateReferenceSystem p_TargetCRS) throws TransformException {
        return ReferencedEnvelope.transform(getMinX(), getMinY(), getMaxX(), getMaxY(), m_CRS, p_TargetCRS);
    }

    @Override
    public String toString() {
        return "Envelope2D[" + getMinX() + " : " + getMaxX() + ", " + getMinY() + " : " + getMaxY() + "]";
    }
}
