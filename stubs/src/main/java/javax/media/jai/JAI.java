/*
 * Stand-in for Java Advanced Imaging's javax.media.jai.JAI: only the two operations this project
 * calls, "url" (read an image from a URL) and "filestore" (write an image to a file), done with
 * javax.imageio.ImageIO.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.google.common.base.Preconditions;

public final class JAI {

    private static final Logger log = Logger.getLogger(JAI.class);

    private JAI() {
    }

    /**
     * Operation "url": reads the image at the URL (a java.net.URL or its text).
     *
     * @throws IllegalArgumentException for another operation name or an image that cannot be read
     */
    public static RenderedImage create(final String p_Operation, final Object p_Param) {
        Preconditions.checkArgument("url".equalsIgnoreCase(p_Operation), "Unsupported operation %s", p_Operation);
        Preconditions.checkNotNull(p_Param, "url");
        try {
            final URL url = p_Param instanceof URL ? (URL) p_Param : new URL(p_Param.toString());
            final RenderedImage image = ImageIO.read(url);
            if (image == null) {
                throw new IllegalArgumentException("No image reader for " + url);
            }
            return image;
        } catch (final IOException e) {
            throw new IllegalArgumentException("Unable to read image from " + p_Param, e);
        }
    }

    /**
     * Operation "filestore": writes the image to the file path in the format ("PNG", "jpeg",
     * ".gif"...) and returns the image written.
     *
     * @throws IllegalArgumentException for another operation name, an unknown format or a write
     *         failure
     */
    public static RenderedImage create(final String p_Operation, final RenderedImage p_Image, final Object p_Path,
            final Object p_Format) {
        Preconditions.checkArgument("filestore".equalsIgnoreCase(p_Operation), "Unsupported operation %s",
                p_Operation);
        Preconditions.checkNotNull(p_Image, "image");
        Preconditions.checkNotNull(p_Path, "path");
        final String format = p_Format == null ? "png"
                : p_Format.toString().replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
        final File file = new File(p_Path.toString());
        try {
            if (!ImageIO.write(p_Image, format, file)) {
                throw new IllegalArgumentException("No image writer for format " + format);
            }
        } catch (final IOException e) {
            throw new IllegalArgumentException("Unable to write image to " + file, e);
        }
        log.debug("Stored image " + file + " as " + format);
        return p_Image;
    }
}
