/*
 * Stand-in for GeoTools' org.geotools.geometry.util.XRectangle2D: only the members this project
 * calls.
 */
package org.geotools.geometry.util;

import java.awt.geom.Rectangle2D;

/**
 * A Java2D rectangle of doubles given by corner, width and height. Unlike Rectangle2D, a rectangle
 * of zero width or height (a line or a point) still intersects what it touches, and touching edges
 * count as intersecting; a negative width or height (or NaN) intersects nothing.
 */
public class XRectangle2D extends Rectangle2D.Double {
    private static final long serialVersionUID = 1L;

    public XRectangle2D(double p_X, double p_Y, double p_Width, double p_Height) {
        super(p_X, p_Y, p_Width, p_Height);
    }

    @Override
    public boolean intersects(double p_X, double p_Y, double p_Width, double p_Height) {
        if (!(width >= 0 && height >= 0 && p_Width >= 0 && p_Height >= 0)) {
            return false;
        }
        return p_X <= x + width && p_X + p_Width >= x && p_Y <= y + height && p_Y + p_Height >= y;
    }

    @Override
    public boolean intersects(Rectangle2D p_Rect) {
        return intersects(p_Rect.getX(), p_Rect.getY(), p_Rect.getWidth(), p_Rect.getHeight());
    }
}
