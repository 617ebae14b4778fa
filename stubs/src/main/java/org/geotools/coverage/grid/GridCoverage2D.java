/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverage2D: only the members this project
 * calls.
 */
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.geotools.geometry.Envelope2D;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * An image spread evenly over an envelope (in the envelope's CRS).
 */
public class GridCoverage2D {
    private final String m_Name;
    private final RenderedImage m_Image;
    private final GridGeometry2D m_GridGeometry;
    private final Map<?, ?> m_Properties;

    public GridCoverage2D(CharSequence p_Name, RenderedImage p_Image, Envelope2D p_Envelope, Map<?, ?> p_Properties) {
        m_Name = p_Name == null ? "" : p_Name.toString();
        m_Image = p_Image;
        m_GridGeometry = new GridGeometry2D(p_Image.getWidth(), p_Image.getHeight(), p_Envelope);
        m_Properties = p_Properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(p_Properties));
    }

    /**
     * Returns a plain String here, where GeoTools returns an InternationalString.
     */
    public String getName() {
        return m_Name;
    }

    public RenderedImage getRenderedImage() {
        return m_Image;
    }

    public GridGeometry2D getGridGeometry() {
        return m_GridGeometry;
    }

    public Envelope2D getEnvelope2D() {
        return m_GridGeometry.getEnvelope2D();
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_GridGeometry.getEnvelope2D().getCoordinateReferenceSystem();
    }

    public Map<?, ?> getProperties() {
        return m_Properties;
    }

    @Override
    public String toString() {
        return "GridCoverage2D " + m_Name + " " + m_Image.getWidth() + "x" + m_Image.getHeight() + " over " + getEnvelope2D();
    }
}
