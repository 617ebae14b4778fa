/*
 * Stand-in for GeoTools' org.geotools.coverage.processing.Operations: only the members this project
 * calls (resampling a grid coverage into another CRS).
 */
package org.geotools.coverage.processing;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

public class Operations {
    public static final Operations DEFAULT = new Operations();

    /**
     * The coverage warped into the target CRS, with nearest-neighbour sampling: an image of the
     * same size over the envelope around the transformed source envelope. Target pixels that fall
     * outside the source image (or cannot be transformed) stay 0, which is transparent for images
     * with alpha. A coverage already in the target CRS is returned as it is.
     *
     * @throws CannotReprojectException if the coverage has no CRS or no transform is found
     */
    public GridCoverage2D resample(GridCoverage2D p_Coverage, CoordinateReferenceSystem p_TargetCRS) {
        CoordinateReferenceSystem sourceCRS = p_Coverage.getCoordinateReferenceSystem();
        if (sourceCRS == null || p_TargetCRS == null) {
            throw new CannotReprojectException("Both the coverage and the target need a CRS to reproject " + p_Coverage);
        }
        if (sourceCRS.equals(p_TargetCRS)) {
            return p_Coverage;
        }
        Envelope2D source = p_Coverage.getEnvelope2D();
        MathTransform targetToSource;
        ReferencedEnvelope target;
        try {
            targetToSource = CRS.findMathTransform(p_TargetCRS, sourceCRS);
            target = ReferencedEnvelope.transform(source.getMinX(), source.getMinY(), source.getMaxX(), source.getMaxY(),
                    sourceCRS, p_TargetCRS);
        } catch (FactoryException | TransformException e) {
            throw new CannotReprojectException("Unable to reproject " + p_Coverage + " to " + p_TargetCRS.getName(), e);
        }
        RenderedImage image = p_Coverage.getRenderedImage();
        int width = image.getWidth();
        int height = image.getHeight();
        Raster sourceRaster = image.getData();
        int sourceMinX = sourceRaster.getMinX();
        int sourceMinY = sourceRaster.getMinY();
        ColorModel colorModel = image.getColorModel();
        WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);

        double cellX = target.getWidth() / width;
        double cellY = target.getHeight() / height;
        double[] points = new double[width * 2];
        Object pixel = null;
        for (int row = 0; row < height; row++) {
            double y = target.getMaxY() - (row + 0.5) * cellY;
            for (int col = 0; col < width; col++) {
                points[2 * col] = target.getMinX() + (col + 0.5) * cellX;
                points[2 * col + 1] = y;
            }
            boolean[] valid = transformRow(targetToSource, points);
            for (int col = 0; col < width; col++) {
                if (!valid[col]) {
                    continue;
                }
                int sx = (int) Math.floor((points[2 * col] - source.getMinX()) / source.getWidth() * width);
                int sy = (int) Math.floor((source.getMaxY() - points[2 * col + 1]) / source.getHeight() * height);
                if (sx < 0 || sx >= width || sy < 0 || sy >= height) {
                    continue;
                }
                pixel = sourceRaster.getDataElements(sourceMinX + sx, sourceMinY + sy, pixel);
                raster.setDataElements(col, row, pixel);
            }
        }
        BufferedImage result = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        Envelope2D envelope = new Envelope2D(p_TargetCRS, target.getMinX(), target.getMinY(), target.getWidth(), target.getHeight());
        return new GridCoverage2D(p_Coverage.getName(), result, envelope, p_Coverage.getProperties());
    }

    /** Transforms the (x, y) pairs in place; a pair that fails is marked invalid. */
    private static boolean[] transformRow(MathTransform p_Transform, double[] p_Points) {
        int count = p_Points.length / 2;
        boolean[] valid = new boolean[count];
        try {
            p_Transform.transform(p_Points, 0, p_Points, 0, count);
            java.util.Arrays.fill(valid, true);
        } catch (TransformException e) {
            for (int i = 0; i < count; i++) {
                try {
                    p_Transform.transform(p_Points, 2 * i, p_Points, 2 * i, 1);
                    valid[i] = true;
                } catch (TransformException pointFailure) {
                    valid[i] = false;
                }
            }
        }
        return valid;
    }
}
