/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.GridGeometry2D: only the members this project
 * calls.
 */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;

import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.opengis.metadata.spatial.PixelOrientation;
import org.opengis.referencing.operation.MathTransform2D;

/**
 * A grid of width by height cells spread evenly over an envelope, row 0 at the top (maximum y).
 */
public class GridGeometry2D {
    private final int m_Width;
    private final int m_Height;
    private final Envelope2D m_Envelope;

    public GridGeometry2D(int p_Width, int p_Height, Envelope2D p_Envelope) {
        m_Width = p_Width;
        m_Height = p_Height;
        m_Envelope = p_Envelope;
    }

    public int getWidth() {
        return m_Width;
    }

    public int getHeight() {
        return m_Height;
    }

    public Envelope2D getEnvelope2D() {
        return m_Envelope;
    }

    /**
     * The transform from grid (column, row) to CRS coordinates, for the given point of a cell:
     * UPPER_LEFT maps (0, 0) to the envelope's upper-left corner, CENTER to the centre of that
     * cell, and so on.
     */
    public MathTransform2D getGridToCRS2D(PixelOrientation p_Orientation) {
        double scaleX = m_Envelope.getWidth() / m_Width;
        double scaleY = -m_Envelope.getHeight() / m_Height;
        double dx = 0.5;
        double dy = 0.5;
        if (p_Orientation != null && p_Orientation != PixelOrientation.CENTER) {
            String name = p_Orientation.name();
            dx = name.contains("LEFT") ? 0 : name.contains("RIGHT") ? 1 : 0.5;
            dy = name.contains("UPPER") ? 0 : name.contains("LOWER") ? 1 : 0.5;
        }
        return new AffineTransform2D(new AffineTransform(scaleX, 0, 0, scaleY, m_Envelope.getMinX() + dx * scaleX,
                m_Envelope.getMaxY() + dy * scaleY));
    }

    /** Same as getGridToCRS2D(PixelOrientation.CENTER). */
    public MathTransform2D getGridToCRS2D() {
        return getGridToCRS2D(PixelOrientation.CENTER);
    }
}
