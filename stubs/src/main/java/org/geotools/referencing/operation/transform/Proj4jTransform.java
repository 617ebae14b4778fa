/*
 * Part of the stand-in for GeoTools' referencing module (not a GeoTools type): a GeoAPI
 * MathTransform2D between two CRSs that hands every point on to proj4j.
 */
package org.geotools.referencing.operation.transform;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.operation.matrix.GeneralMatrix;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.MathTransform2D;
import org.opengis.referencing.operation.Matrix;
import org.opengis.referencing.operation.TransformException;

/**
 * Coordinates are (x or longitude, y or latitude); geographic ones are in degrees. A point that
 * proj4j cannot project (or that comes out not finite) fails the whole call with a
 * TransformException.
 */
public class Proj4jTransform implements MathTransform2D {
    private static final CoordinateTransformFactory s_Factory = new CoordinateTransformFactory();
    private final CoordinateReferenceSystem m_Source;
    private final CoordinateReferenceSystem m_Target;
    private final CoordinateTransform m_Transform;

    public Proj4jTransform(CoordinateReferenceSystem p_Source, CoordinateReferenceSystem p_Target) {
        m_Source = p_Source;
        m_Target = p_Target;
        m_Transform = s_Factory.createTransform(p_Source, p_Target);
    }

    private void transformPoint(double p_X, double p_Y, double[] p_Out) throws TransformException {
        ProjCoordinate out = new ProjCoordinate();
        try {
            m_Transform.transform(new ProjCoordinate(p_X, p_Y), out);
        } catch (Proj4jException | IllegalStateException e) {
            throw new TransformException("Unable to transform (" + p_X + ", " + p_Y + ")", e);
        }
        if (Double.isNaN(out.x) || Double.isNaN(out.y) || Double.isInfinite(out.x) || Double.isInfinite(out.y)) {
            throw new TransformException("Point (" + p_X + ", " + p_Y + ") is outside the domain of " + m_Target.getName());
        }
        p_Out[0] = out.x;
        p_Out[1] = out.y;
    }

    @Override
    public int getSourceDimensions() {
        return 2;
    }

    @Override
    public int getTargetDimensions() {
        return 2;
    }

    @Override
    public DirectPosition transform(DirectPosition p_Source, DirectPosition p_Target) throws TransformException {
        if (p_Source.getDimension() != 2) {
            throw new MismatchedDimensionException("Expected a 2D position, got " + p_Source.getDimension() + "D");
        }
        double[] out = new double[2];
        transformPoint(p_Source.getOrdinate(0), p_Source.getOrdinate(1), out);
        DirectPosition target = p_Target != null ? p_Target : new DirectPosition2D(out[0], out[1]);
        target.setOrdinate(0, out[0]);
        target.setOrdinate(1, out[1]);
        return target;
    }

    @Override
    public void transform(double[] p_Src, int p_SrcOff, double[] p_Dst, int p_DstOff, int p_NumPts) throws TransformException {
        // Copy first, so source and destination may be the same array (transformed in place).
        double[] src = new double[p_NumPts * 2];
        System.arraycopy(p_Src, p_SrcOff, src, 0, src.length);
        double[] out = new double[2];
        for (int i = 0; i < p_NumPts; i++) {
            transformPoint(src[2 * i], src[2 * i + 1], out);
            p_Dst[p_DstOff + 2 * i] = out[0];
            p_Dst[p_DstOff + 2 * i + 1] = out[1];
        }
    }

    @Override
    public void transform(float[] p_Src, int p_SrcOff, float[] p_Dst, int p_DstOff, int p_NumPts) throws TransformException {
        double[] values = new double[p_NumPts * 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = p_Src[p_SrcOff + i];
        }
        transform(values, 0, values, 0, p_NumPts);
        for (int i = 0; i < values.length; i++) {
            p_Dst[p_DstOff + i] = (float) values[i];
        }
    }

    @Override
    public void transform(float[] p_Src, int p_SrcOff, double[] p_Dst, int p_DstOff, int p_NumPts) throws TransformException {
        double[] values = new double[p_NumPts * 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = p_Src[p_SrcOff + i];
        }
        transform(values, 0, p_Dst, p_DstOff, p_NumPts);
    }

    @Override
    public void transform(double[] p_Src, int p_SrcOff, float[] p_Dst, int p_DstOff, int p_NumPts) throws TransformException {
        double[] values = new double[p_NumPts * 2];
        transform(p_Src, p_SrcOff, values, 0, p_NumPts);
        for (int i = 0; i < values.length; i++) {
            p_Dst[p_DstOff + i] = (float) values[i];
        }
    }

    @Override
    public Point2D transform(Point2D p_Source, Point2D p_Target) throws TransformException {
        double[] out = new double[2];
        transformPoint(p_Source.getX(), p_Source.getY(), out);
        Point2D target = p_Target != null ? p_Target : new Point2D.Double();
        target.setLocation(out[0], out[1]);
        return target;
    }

    /** Transforms every vertex of the shape; curves are flattened into their control points. */
    @Override
    public Shape createTransformedShape(Shape p_Shape) throws TransformException {
        Path2D.Double path = new Path2D.Double();
        double[] coords = new double[6];
        double[] out = new double[2];
        for (PathIterator it = p_Shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            if (type == PathIterator.SEG_CLOSE) {
                path.closePath();
                continue;
            }
            int points = type == PathIterator.SEG_CUBICTO ? 3 : type == PathIterator.SEG_QUADTO ? 2 : 1;
            for (int i = 0; i < points; i++) {
                transformPoint(coords[2 * i], coords[2 * i + 1], out);
                if (type == PathIterator.SEG_MOVETO) {
                    path.moveTo(out[0], out[1]);
                } else {
                    path.lineTo(out[0], out[1]);
                }
            }
        }
        return path;
    }

    /** Central differences over a step of 1e-6 of the coordinate's size (at least 1e-6). */
    @Override
    public Matrix derivative(Point2D p_Point) throws TransformException {
        GeneralMatrix matrix = new GeneralMatrix(2, 2);
        double[] plus = new double[2];
        double[] minus = new double[2];
        double x = p_Point.getX();
        double y = p_Point.getY();
        double hx = Math.max(1e-6, Math.abs(x) * 1e-6);
        double hy = Math.max(1e-6, Math.abs(y) * 1e-6);
        transformPoint(x + hx, y, plus);
        transformPoint(x - hx, y, minus);
        matrix.setElement(0, 0, (plus[0] - minus[0]) / (2 * hx));
        matrix.setElement(1, 0, (plus[1] - minus[1]) / (2 * hx));
        transformPoint(x, y + hy, plus);
        transformPoint(x, y - hy, minus);
        matrix.setElement(0, 1, (plus[0] - minus[0]) / (2 * hy));
        matrix.setElement(1, 1, (plus[1] - minus[1]) / (2 * hy));
        return matrix;
    }

    @Override
    public Matrix derivative(DirectPosition p_Point) throws TransformException {
        if (p_Point.getDimension() != 2) {
            throw new MismatchedDimensionException("Expected a 2D position, got " + p_Point.getDimension() + "D");
        }
        return derivative(new Point2D.Double(p_Point.getOrdinate(0), p_Point.getOrdinate(1)));
    }

    @Override
    public MathTransform2D inverse() {
        return new Proj4jTransform(m_Target, m_Source);
    }

    @Override
    public boolean isIdentity() {
        // Fixed at false whatever the two CRSs are, even when source and target are equal; GeoAPI
        // defines isIdentity as true for a transform that moves no point.
        return false;
    }

    @Override
    public String toWKT() {
        return "PARAM_MT[\"proj4\",PARAMETER[\"source\",\"" + m_Source.getParameterString() + "\"],PARAMETER[\"target\",\""
                + m_Target.getParameterString() + "\"]]";
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof Proj4jTransform && m_Source.equals(((Proj4jTransform) p_Other).m_Source)
                && m_Target.equals(((Proj4jTransform) p_Other).m_Target);
    }

    @Override
    public int hashCode() {
        return m_Source.hashCode() * 31 + m_Target.hashCode();
    }

    @Override
    public String toString() {
        return m_Source.getName() + " -> " + m_Target.getName();
    }
}
