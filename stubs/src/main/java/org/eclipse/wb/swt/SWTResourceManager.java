/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager: only the members this
 * project calls. Colours, fonts and images are made once per key on the current display, cached,
 * and freed by dispose().
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import com.google.common.base.Preconditions;

public class SWTResourceManager {

    private static final Logger log = Logger.getLogger(SWTResourceManager.class);

    private static final Map<RGB, Color> s_Colors = new HashMap<>();

    private static final Map<String, Font> s_Fonts = new HashMap<>();

    private static final Map<String, Image> s_Images = new HashMap<>();

    protected SWTResourceManager() {
    }

    protected static Display getDisplay() {
        final Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    /** The system colour with the SWT id (SWT.COLOR_*); system colours are not cached or freed. */
    public static Color getColor(final int p_SystemColorId) {
        return getDisplay().getSystemColor(p_SystemColorId);
    }

    public static synchronized Color getColor(final int p_Red, final int p_Green, final int p_Blue) {
        final RGB rgb = new RGB(p_Red, p_Green, p_Blue);
        Color color = s_Colors.get(rgb);
        if (color == null || color.isDisposed()) {
            color = new Color(getDisplay(), rgb);
            s_Colors.put(rgb, color);
        }
        return color;
    }

    /** The font of the name, height in points and SWT style (SWT.NORMAL, SWT.BOLD, SWT.ITALIC). */
    public static synchronized Font getFont(final String p_Name, final int p_Height, final int p_Style) {
        Preconditions.checkNotNull(p_Name, "name");
        final String key = p_Name + '|' + p_Height + '|' + p_Style;
        Font font = s_Fonts.get(key);
        if (font == null || font.isDisposed()) {
            font = new Font(getDisplay(), new FontData(p_Name, p_Height, p_Style));
            s_Fonts.put(key, font);
        }
        return font;
    }

    /**
     * The image at the resource path of the class (a path starting with "/" is taken from the
     * root of the class's loader), or null if there is no such image.
     */
    public static synchronized Image getImage(final Class<?> p_Class, final String p_Path) {
        Preconditions.checkNotNull(p_Class, "class");
        Preconditions.checkNotNull(p_Path, "path");
        final String key = p_Class.getName() + '|' + p_Path;
        Image image = s_Images.get(key);
        if (image == null || image.isDisposed()) {
            try (InputStream in = p_Class.getResourceAsStream(p_Path)) {
                if (in == null) {
                    log.warn("No image resource " + p_Path + " for " + p_Class.getName());
                    return null;
                }
                image = new Image(getDisplay(), in);
            } catch (final IOException | RuntimeException e) {
                log.warn("Unable to load image " + p_Path + " for " + p_Class.getName(), e);
                return null;
            }
            s_Images.put(key, image);
        }
        return image;
    }

    /** Keeps an image made elsewhere under the key, so that dispose() frees it. */
    protected static synchronized Image cacheImage(final String p_Key, final Image p_Image) {
        s_Images.put(p_Key, p_Image);
        return p_Image;
    }

    protected static synchronized Image getCachedImage(final String p_Key) {
        final Image image = s_Images.get(p_Key);
        return image == null || image.isDisposed() ? null : image;
    }

    /** Frees all cached colours, fonts and images. */
    public static synchronized void dispose() {
        s_Colors.values().forEach(Color::dispose);
        s_Colors.clear();
        s_Fonts.values().forEach(Font::dispose);
        s_Fonts.clear();
        s_Images.values().forEach(Image::dispose);
        s_Images.clear();
    }
}
