/*
 * Stand-in for the WorldWind contrib layer worldwind.contrib.layers.ScreenOverlayLayer: only the
 * members this project calls. An image (e.g. a legend) drawn in a corner of the window or around
 * a given screen point, built on WorldWind's RenderableLayer and ScreenImage.
 */
package worldwind.contrib.layers;

import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.ScreenImage;
import gov.nasa.worldwind.render.Size;

public class ScreenOverlayLayer extends RenderableLayer {

    /** Gap in pixels between the image and the window edge. */
    private static final int BORDER_WIDTH = 20;

    /** Fraction of the window width that a stretched or shrunk image takes. */
    private static final double TO_VIEWPORT_SCALE = 0.2;

    private final URL m_ImageURL;

    private final ScreenImage m_ScreenImage = new ScreenImage();

    private String m_Position;

    private String m_ResizeBehavior = AVKey.RESIZE_SHRINK_ONLY;

    private double m_IconScale = 1.0;

    private int m_IconWidth;

    private int m_IconHeight;

    private Vec4 m_LocationCenter;

    private boolean m_UseTransparentTextures = true;

    /**
     * @param p_Name layer name
     * @param p_ImageURL the image to show
     * @param p_Position window corner, a key ending in NorthWest, NorthEast, SouthWest, SouthEast
     *        (as the CompassLayer position keys) or Center
     */
    public ScreenOverlayLayer(final String p_Name, final URL p_ImageURL, final String p_Position) {
        m_ImageURL = Preconditions.checkNotNull(p_ImageURL, "image URL");
        m_Position = Preconditions.checkNotNull(p_Position, "position");
        setName(p_Name);
        setPickEnabled(false);
        m_ScreenImage.setImageSource(p_ImageURL);
        addRenderable(m_ScreenImage);
    }

    /** The image file shown. */
    public URL getFile() {
        return m_ImageURL;
    }

    public void setPosition(final String p_Position) {
        m_Position = Preconditions.checkNotNull(p_Position, "position");
    }

    /** One of AVKey.RESIZE_KEEP_FIXED_SIZE, RESIZE_SHRINK_ONLY, RESIZE_STRETCH. */
    public void setResizeBehavior(final String p_ResizeBehavior) {
        m_ResizeBehavior = Preconditions.checkNotNull(p_ResizeBehavior, "resize behavior");
    }

    public void setIconScale(final double p_IconScale) {
        Preconditions.checkArgument(p_IconScale > 0, "Icon scale must be positive: %s", p_IconScale);
        m_IconScale = p_IconScale;
    }

    /** Width in pixels to draw the image at; 0 keeps the image's own width. */
    public void setIconWidth(final int p_Width) {
        Preconditions.checkArgument(p_Width >= 0, "Negative width %s", p_Width);
        m_IconWidth = p_Width;
    }

    /** Height in pixels to draw the image at; 0 keeps the image's own height. */
    public void setIconHeight(final int p_Height) {
        Preconditions.checkArgument(p_Height >= 0, "Negative height %s", p_Height);
        m_IconHeight = p_Height;
    }

    /**
     * Screen point (x from the left, y from the bottom of the window) to centre the image on,
     * instead of the corner position; null goes back to the corner.
     */
    public void setLocationCenter(final Vec4 p_LocationCenter) {
        m_LocationCenter = p_LocationCenter;
    }

    /** With false the image is drawn opaque whatever the layer's opacity. */
    public void setUseTransparentTextures(final boolean p_UseTransparentTextures) {
        m_UseTransparentTextures = p_UseTransparentTextures;
    }

    @Override
    protected void doRender(final DrawContext p_DC) {
        final int imageWidth = m_IconWidth > 0 ? m_IconWidth : m_ScreenImage.getImageWidth(p_DC);
        final int imageHeight = m_IconHeight > 0 ? m_IconHeight : m_ScreenImage.getImageHeight(p_DC);
        final Rectangle viewport = p_DC.getView().getViewport();
        if (imageWidth > 0 && imageHeight > 0 && viewport != null) {
            final double scaledWidth = imageWidth * m_IconScale;
            final double scale = computeScale(viewport, scaledWidth);
            final int width = (int) Math.round(scaledWidth * scale);
            final int height = (int) Math.round(imageHeight * m_IconScale * scale);
            m_ScreenImage.setSize(Size.fromPixels(width, height));
            m_ScreenImage.setScreenLocation(computeCenter(viewport, width, height));
        }
        m_ScreenImage.setOpacity(m_UseTransparentTextures ? getOpacity() : 1.0);
        super.doRender(p_DC);
    }

    private double computeScale(final Rectangle p_Viewport, final double p_ScaledWidth) {
        final double fit = TO_VIEWPORT_SCALE * p_Viewport.width / p_ScaledWidth;
        if (AVKey.RESIZE_STRETCH.equals(m_ResizeBehavior)) {
            return fit;
        }
        if (AVKey.RESIZE_SHRINK_ONLY.equals(m_ResizeBehavior)) {
            return Math.min(1.0, fit);
        }
        return 1.0;
    }

    /** The image centre in window coordinates, y from the top. */
    private Point computeCenter(final Rectangle p_Viewport, final int p_Width, final int p_Height) {
        if (m_LocationCenter != null) {
            return new Point((int) m_LocationCenter.x, p_Viewport.height - (int) m_LocationCenter.y);
        }
        final String corner = m_Position.substring(m_Position.lastIndexOf('.') + 1).toLowerCase();
        final int left = BORDER_WIDTH + p_Width / 2;
        final int right = p_Viewport.width - BORDER_WIDTH - p_Width / 2;
        final int top = BORDER_WIDTH + p_Height / 2;
        final int bottom = p_Viewport.height - BORDER_WIDTH - p_Height / 2;
        switch (corner) {
            case "northwest":
                return new Point(left, top);
            case "northeast":
                return new Point(right, top);
            case "southwest":
                return new Point(left, bottom);
            case "southeast":
                return new Point(right, bottom);
            default:
                return new Point(p_Viewport.width / 2, p_Viewport.height / 2);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("image", m_ImageURL)
                .add("position", m_Position).toString();
    }
}
