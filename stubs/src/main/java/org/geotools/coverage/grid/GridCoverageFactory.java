/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverageFactory: only the members this
 * project calls.
 */
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;
import java.util.Map;

import org.geotools.geometry.Envelope2D;
import org.opengis.geometry.Envelope;

public class GridCoverageFactory {

    private static Envelope2D envelope2D(Envelope p_Envelope) {
        if (p_Envelope == null) {
            throw new IllegalArgumentException("A coverage needs an envelope.");
        }
        return p_Envelope instanceof Envelope2D ? (Envelope2D) p_Envelope : new Envelope2D(p_Envelope);
    }

    /** A coverage of the image over the envelope (whose CRS becomes the coverage's). */
    public GridCoverage2D create(CharSequence p_Name, RenderedImage p_Image, Envelope p_Envelope) {
        return new GridCoverage2D(p_Name, p_Image, envelope2D(p_Envelope), null);
    }

    /**
     * A coverage of the image over the envelope. Sample dimensions are taken from the image, so
     * p_Bands must be null or have one entry per image band; the source coverages are not kept.
     */
    public GridCoverage2D create(CharSequence p_Name, RenderedImage p_Image, Envelope p_Envelope, Object[] p_Bands,
            GridCoverage2D[] p_Sources, Map<?, ?> p_Properties) {
        if (p_Bands != null && p_Bands.length != p_Image.getSampleModel().getNumBands()) {
            throw new IllegalArgumentException("Expected " + p_Image.getSampleModel().getNumBands() + " bands, got " + p_Bands.length);
        }
        return new GridCoverage2D(p_Name, p_Image, envelope2D(p_Envelope), p_Properties);
    }
}
