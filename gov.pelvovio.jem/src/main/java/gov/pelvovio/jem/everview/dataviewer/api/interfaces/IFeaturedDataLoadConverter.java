package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.function.Consumer;

/**
 * Turns files of some type into files the viewer can load as featured data, for example a
 * shapefile into NetCDF. Extensions register converters through the global API.
 */
public interface IFeaturedDataLoadConverter {

	/**
	 * Converts the files. The listener receives the paths of the loadable results.
	 *
	 * @return whether the conversion was started successfully
	 */
	boolean convert(List<String> p_FilePaths, Consumer<List<String>> p_ResultListener);

	/** The paths among those given that this converter accepts, in their given order. */
	List<String> filter(List<String> p_FilePaths);

	/** A short text shown when the user chooses between converters. */
	String getDescription();

	/**
	 * The file dialog filters of the files this converter accepts: filter names mapped to
	 * extension patterns such as "*.shp" or "*.shp;*.SHP".
	 */
	ImmutableMap<String, String> getFileFilters();
}
