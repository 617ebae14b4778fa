/*
 * Stand-in for GeoTools' org.geotools.geometry.DirectPosition2D: only what the other stand-ins need
 * (a two-dimensional GeoAPI position).
 */
package org.geotools.geometry;

import java.awt.geom.Point2D;
import java.util.Arrays;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A point (x, y) with an optional CRS.
 */
public class DirectPosition2D extends Point2D.Double implements DirectPosition {
    private static final long serialVersionUID = 1L;
    private final CoordinateReferenceSystem m_CRS;

    public DirectPosition2D(CoordinateReferenceSystem p_CRS, double p_X, double p_Y) {
        super(p_X, p_Y);
        m_CRS = p_CRS;
    }

    public DirectPosition2D(double p_X, double p_Y) {
        this(null, p_X, p_Y);
    }

    @Override
    public DirectPosition getDirectPosition() {
        return this;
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
    public double[] getCoordinate() {
        return new double[] { x, y };
    }

    @Override
    public double getOrdinate(int p_Dimension) {
        switch (p_Dimension) {
            case 0:
                return x;
            case 1:
                return y;
            default:
                throw new IndexOutOfBoundsException("Dimension " + p_Dimension);
        }
    }

    @Override
    public void setOrdinate(int p_Dimension, double p_Value) {
        switch (p_Dimension) {
            case 0:
                x = p_Value;
                break;
            case 1:
                y = p_Value;
                break;
            default:
                throw new IndexOutOfBoundsException("Dimension " + p_Dimension);
        }
    }

    @Override
    public boolean equals(Object p_Other) {
        if (p_Other instanceof DirectPosition) {
            // Only the coordinates are compared here; GeoTools' DirectPosition2D also requires an
            // equal CRS.
            return Arrays.equals(getCoordinate(), ((DirectPosition) p_Other).getCoordinate());
        }
        return super.equals(p_Other);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getCoordinate());
    }
}
