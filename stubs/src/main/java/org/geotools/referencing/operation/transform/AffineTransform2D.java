/*
 * Stand-in for GeoTools' org.geotools.referencing.operation.transform.AffineTransform2D: only what
 * this project reaches (a Java2D affine transform that is also a GeoAPI MathTransform2D, so callers
 * can cast it to AffineTransform).
 */
package org.geotools.referencing.operation.transform;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.operation.matrix.GeneralMatrix;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.MathTransform2D;
import org.opengis.referencing.operation.Matrix;

/**
 * Stays mutable through the inherited AffineTransform setters, unlike GeoTools' AffineTransform2D,
 * which is immutable and throws UnsupportedOperationException when a setter is called.
 */
public class AffineTransform2D extends AffineTransform implements MathTransform2D {
    private static final long serialVersionUID = 1L;

    public AffineTransform2D(AffineTransform p_Transform) {
        super(p_Transform);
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
    public DirectPosition transform(DirectPosition p_Source, DirectPosition p_Target) {
        if (p_Source.getDimension() != 2) {
            throw new MismatchedDimensionException("Expected a 2D position, got " + p_Source.getDimension() + "D");
        }
        Point2D point = transform(new Point2D.Double(p_Source.getOrdinate(0), p_Source.getOrdinate(1)), null);
        DirectPosition target = p_Target != null ? p_Target : new DirectPosition2D(point.getX(), point.getY());
        target.setOrdinate(0, point.getX());
        target.setOrdinate(1, point.getY());
        return target;
    }

    /** The derivative of an affine transform is its linear part, the same everywhere. */
    @Override
    public Matrix derivative(Point2D p_Point) {
        GeneralMatrix matrix = new GeneralMatrix(2, 2);
        matrix.setElement(0, 0, getScaleX());
        matrix.setElement(0, 1, getShearX());
        matrix.setElement(1, 0, getShearY());
        matrix.setElement(1, 1, getScaleY());
        return matrix;
    }

    @Override
    public Matrix derivative(DirectPosition p_Point) {
        return derivative((Point2D) null);
    }

    @Override
    public MathTransform2D inverse() throws org.opengis.referencing.operation.NoninvertibleTransformException {
        try {
            return new AffineTransform2D(createInverse());
        } catch (NoninvertibleTransformException e) {
            org.opengis.referencing.operation.NoninvertibleTransformException exception =
                    new org.opengis.referencing.operation.NoninvertibleTransformException("Affine transform is not invertible: " + this);
            exception.initCause(e);
            throw exception;
        }
    }

    @Override
    public String toWKT() {
        return String.format("PARAM_MT[\"Affine\",PARAMETER[\"num_row\",3],PARAMETER[\"num_col\",3],"
                + "PARAMETER[\"elt_0_0\",%s],PARAMETER[\"elt_0_1\",%s],PARAMETER[\"elt_0_2\",%s],"
                + "PARAMETER[\"elt_1_0\",%s],PARAMETER[\"elt_1_1\",%s],PARAMETER[\"elt_1_2\",%s]]",
                getScaleX(), getShearX(), getTranslateX(), getShearY(), getScaleY(), getTranslateY());
    }
}
