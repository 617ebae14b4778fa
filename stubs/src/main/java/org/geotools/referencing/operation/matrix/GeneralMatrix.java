/*
 * Stand-in for GeoTools' org.geotools.referencing.operation.matrix.GeneralMatrix: only what the
 * other stand-ins need (a GeoAPI matrix for transform derivatives).
 */
package org.geotools.referencing.operation.matrix;

import org.opengis.referencing.operation.Matrix;

/**
 * A dense matrix of doubles.
 */
public class GeneralMatrix implements Matrix {
    private final double[][] m_Elements;

    /**
     * New matrices start with all elements zero here, whereas GeoTools' GeneralMatrix(rows, cols)
     * starts as an identity matrix.
     */
    public GeneralMatrix(int p_Rows, int p_Cols) {
        m_Elements = new double[p_Rows][p_Cols];
    }

    @Override
    public int getNumRow() {
        return m_Elements.length;
    }

    @Override
    public int getNumCol() {
        return m_Elements.length == 0 ? 0 : m_Elements[0].length;
    }

    @Override
    public double getElement(int p_Row, int p_Col) {
        return m_Elements[p_Row][p_Col];
    }

    @Override
    public void setElement(int p_Row, int p_Col, double p_Value) {
        m_Elements[p_Row][p_Col] = p_Value;
    }

    @Override
    public boolean isIdentity() {
        for (int row = 0; row < getNumRow(); row++) {
            for (int col = 0; col < getNumCol(); col++) {
                if (m_Elements[row][col] != (row == col ? 1 : 0)) {
                    return false;
                }
            }
        }
        return getNumRow() == getNumCol();
    }

    @Override
    public GeneralMatrix clone() {
        GeneralMatrix copy = new GeneralMatrix(getNumRow(), getNumCol());
        for (int row = 0; row < getNumRow(); row++) {
            copy.m_Elements[row] = m_Elements[row].clone();
        }
        return copy;
    }
}
