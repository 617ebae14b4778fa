package gov.pelvovio.everview.netcdfsd;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the NetCDF subsetting plug-in. It keeps the shared instance, which gives the
 * plug-in's preference store, and the plug-in's check box icons.
 */
public class Activator extends AbstractUIPlugin {

	/** The plug-in id: the bundle's symbolic name. */
	public static final String PLUGIN_ID = "gov.pelvovio.everview.netcdfsd";

	/** The icon of a selected row in the identify object table. */
	public static final ImageDescriptor ICON_CHECKED = getImageDescriptor("icons/16-checked.png");

	/** The icon of an unselected row in the identify object table. */
	public static final ImageDescriptor ICON_UNCHECKED = getImageDescriptor("icons/16-unchecked.png");

	/** Set while the bundle is started. */
	private static Activator s_Plugin;

	@Override
	public void start(BundleContext p_Context) throws Exception {
		super.start(p_Context);
		s_Plugin = this;
	}

	@Override
	public void stop(BundleContext p_Context) throws Exception {
		s_Plugin = null;
		super.stop(p_Context);
	}

	/**
	 * The shared instance; null until the bundle has started.
	 */
	public static Activator getDefault() {
		return s_Plugin;
	}

	/**
	 * The image descriptor of an image file in this plug-in, given by its path inside the bundle.
	 * An image the bundle does not hold gives the missing-image descriptor rather than null, so
	 * createImage still works.
	 */
	public static ImageDescriptor getImageDescriptor(String p_Path) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, p_Path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}
}
