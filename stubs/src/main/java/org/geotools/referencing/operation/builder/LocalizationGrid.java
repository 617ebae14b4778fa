/*
 * Stand-in for GeoTools' org.geotools.referencing.operation.builder.LocalizationGrid: only the
 * members this project calls (a grid of control points fitted by a first-degree polynomial).
 */
package org.geotools.referencing.operation.builder;

import java.awt.geom.AffineTransform;

import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.opengis.referencing.operation.MathTransform2D;

/**
 * Ties each cell (x, y) of a width by height grid to a point in "real world" coordinates.
 */
public class LocalizationGrid {
    private final int m_Width;
    private final int m_Height;
    /** Real world x, y of each cell, row by row. */
    private final double[] m_Points;

    public LocalizationGrid(int p_Width, int p_Height) {
        if (p_Width < 2 || p_Height < 2) {
            throw new IllegalArgumentException("Grid must be at least 2 x 2, got " + p_Width + " x " + p_Height);
        }
        m_Width = p_Width;
        m_Height = p_Height;
        m_Points = new double[p_Width * p_Height * 2];
        java.util.Arrays.fill(m_Points, Double.NaN);
    }

    public void setLocalizationPoint(int p_GridX, int p_GridY, double p_X, double p_Y) {
        if (p_GridX < 0 || p_GridX >= m_Width || p_GridY < 0 || p_GridY >= m_Height) {
            throw new IndexOutOfBoundsException("Cell (" + p_GridX + ", " + p_GridY + ") is outside the grid");
        }
        int index = (p_GridY * m_Width + p_GridX) * 2;
        m_Points[index] = p_X;
        m_Points[index + 1] = p_Y;
    }

    /**
     * The least-squares polynomial from grid to real world coordinates. Only degree 1 (an affine
     * transform) is available. Cells never set are left out of the fit.
     */
    public MathTransform2D getPolynomialTransform(int p_Degree) {
        if (p_Degree != 1) {
            throw new IllegalArgumentException("Only a first-degree polynomial is available, asked for " + p_Degree);
        }
        // Normal equations of x' = a*gx + b*gy + c (and the same for y'), summed over the cells.
        double[][] normal = new double[3][3];
        double[] rhsX = new double[3];
        double[] rhsY = new double[3];
        for (int gy = 0; gy < m_Height; gy++) {
            for (int gx = 0; gx < m_Width; gx++) {
                int index = (gy * m_Width + gx) * 2;
                double x = m_Points[index];
                double y = m_Points[index + 1];
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    continue;
                }
                double[] terms = { gx, gy, 1 };
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        normal[i][j] += terms[i] * terms[j];
                    }
                    rhsX[i] += terms[i] * x;
                    rhsY[i] += terms[i] * y;
                }
            }
        }
        double[] cx = solve(normal, rhsX);
        double[] cy = solve(normal, rhsY);
        return new AffineTransform2D(new AffineTransform(cx[0], cy[0], cx[1], cy[1], cx[2], cy[2]));
    }

    /** Solves a 3 x 3 system by Gaussian elimination with partial pivoting. */
    private static double[] solve(double[][] p_Matrix, double[] p_Rhs) {
        int n = p_Rhs.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            a[i] = java.util.Arrays.copyOf(p_Matrix[i], n + 1);
            a[i][n] = p_Rhs[i];
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-12) {
                throw new IllegalStateException("Localization points do not span the grid; no transform fits them.");
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            for (int row = 0; row < n; row++) {
                if (row != col) {
                    double factor = a[row][col] / a[col][col];
                    for (int k = col; k <= n; k++) {
                        a[row][k] -= factor * a[col][k];
                    }
                }
            }
        }
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = a[i][n] / a[i][i];
        }
        return result;
    }
}
