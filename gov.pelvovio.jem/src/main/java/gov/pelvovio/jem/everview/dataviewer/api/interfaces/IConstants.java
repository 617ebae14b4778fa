package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import java.util.Locale;

/**
 * Constants shared by the viewer and its extensions.
 */
public interface IConstants {

	/** Whether the program runs on Linux, read from the os.name system property. */
	boolean IS_OS_LINUX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");

	/** Whether the program runs on macOS, read from the os.name system property. */
	boolean IS_OS_MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

	/**
	 * Whether the widgets drawn over a globe are laid out beside it instead of floating over it.
	 * SWT composites cannot float over the heavyweight OpenGL canvas on Linux, so they are
	 * disabled there.
	 */
	boolean IS_FLOATING_WIDGET_DISABLED = IS_OS_LINUX;

	/** File dialog filter pattern of shapefiles. */
	String SHAPEFILE_FILTER_EXTENSION = "*.shp";

	/** File dialog filter name of shapefiles. */
	String SHAPEFILE_FILTER_NAME = "Shapefile (*.shp)";
}
