/*
 * Stand-in for the WorldWind contrib layer worldwind.contrib.layers.GroundOverlayLayer: only the
 * members this project calls. One image draped over a sector of the globe, built on WorldWind's
 * RenderableLayer and SurfaceImage; it draws only while rendering is allowed (e.g. once its image
 * file exists).
 */
package worldwind.contrib.layers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.SurfaceImage;

public class GroundOverlayLayer extends RenderableLayer implements IPreloadableLayer {

    private static final Logger log = Logger.getLogger(GroundOverlayLayer.class);

    private final Sector m_Sector;

    private final URL m_ImageURL;

    private final SurfaceImage m_SurfaceImage;

    private volatile boolean m_AllowRender = true;

    private volatile boolean m_Preloaded;

    /**
     * @param p_Name layer name
     * @param p_Sector the area the image covers
     * @param p_ImageURL the image
     * @param p_ImageExtension the image file's extension, e.g. ".png", kept as the layer's
     *        AVKey.FORMAT_SUFFIX
     */
    public GroundOverlayLayer(final String p_Name, final Sector p_Sector, final URL p_ImageURL,
            final String p_ImageExtension) {
        m_Sector = Preconditions.checkNotNull(p_Sector, "sector");
        m_ImageURL = Preconditions.checkNotNull(p_ImageURL, "image URL");
        setName(p_Name);
        setValue(AVKey.FORMAT_SUFFIX, p_ImageExtension);
        setPickEnabled(false);
        m_SurfaceImage = new SurfaceImage(p_ImageURL, p_Sector);
        addRenderable(m_SurfaceImage);
    }

    public Sector getSector() {
        return m_Sector;
    }

    public URL getImageURL() {
        return m_ImageURL;
    }

    /** While false the layer draws nothing and its image is not read. */
    public void setAllowRender(final boolean p_AllowRender) {
        m_AllowRender = p_AllowRender;
    }

    public boolean isAllowRender() {
        return m_AllowRender;
    }

    /** Reads the image now, so that the first frame showing the layer need not wait for it. */
    @Override
    public Boolean preloadTextures() {
        if (!m_AllowRender) {
            return false;
        }
        if (m_Preloaded) {
            return true;
        }
        try {
            final BufferedImage image = ImageIO.read(m_ImageURL);
            if (image == null) {
                log.warn("No image reader for " + m_ImageURL);
                return false;
            }
            m_SurfaceImage.setImageSource(image, m_Sector);
            m_Preloaded = true;
            return true;
        } catch (final IOException e) {
            log.warn("Unable to preload " + m_ImageURL, e);
            return false;
        }
    }

    @Override
    protected void doPreRender(final DrawContext p_DC) {
        if (m_AllowRender) {
            super.doPreRender(p_DC);
        }
    }

    @Override
    protected void doRender(final DrawContext p_DC) {
        if (m_AllowRender) {
            m_SurfaceImage.setOpacity(getOpacity());
            super.doRender(p_DC);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("sector", m_Sector)
                .add("image", m_ImageURL).toString();
    }
}
