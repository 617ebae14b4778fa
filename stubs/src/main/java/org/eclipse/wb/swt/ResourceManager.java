/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.ResourceManager: only the members this project
 * calls. Adds images read from a plug-in bundle's files to SWTResourceManager's cache.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

import com.google.common.base.Preconditions;

public class ResourceManager extends SWTResourceManager {

    private static final Logger log = Logger.getLogger(ResourceManager.class);

    protected ResourceManager() {
    }

    /**
     * The image at the path inside the bundle of the symbolic name (e.g. "icons/help.png"), or
     * null if the bundle or the file is not there.
     */
    public static synchronized Image getPluginImage(final String p_BundleId, final String p_Path) {
        Preconditions.checkNotNull(p_BundleId, "bundle id");
        Preconditions.checkNotNull(p_Path, "path");
        final String key = "plugin:" + p_BundleId + '|' + p_Path;
        final Image cached = getCachedImage(key);
        if (cached != null) {
            return cached;
        }
        final Bundle bundle = Platform.getBundle(p_BundleId);
        if (bundle == null) {
            log.warn("No bundle " + p_BundleId + " for image " + p_Path);
            return null;
        }
        final URL url = FileLocator.find(bundle, new Path(p_Path), null);
        if (url == null) {
            log.warn("No file " + p_Path + " in bundle " + p_BundleId);
            return null;
        }
        try (InputStream in = url.openStream()) {
            return cacheImage(key, new Image(getDisplay(), in));
        } catch (final IOException | RuntimeException e) {
            log.warn("Unable to load image " + p_Path + " of bundle " + p_BundleId, e);
            return null;
        }
    }
}
