package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.internal.util.Properties;

/**
 * Utility services for extensions: file types, color ramp files and data access.
 */
public interface IUtilAPI {

	/** The file types color ramps are read from. */
	ImmutableList<FileExtension> getColorRampFileFilters();

	/** The color ramps of a color ramp file: each ramp's name mapped to its color items. */
	ImmutableMultimap<String, ImmutableList<ColorItem>> getColorRamps(String p_FilePath) throws Exception;

	/**
	 * Opens a data file for reading. The properties name the file and variable with the
	 * DataLoadProperty keys FILE_PATH and VARIABLE_NAME, and may give DATE_INDICES and MIN_MAX.
	 */
	IEverviewDataAccess getDataAccess(Properties p_Properties) throws Exception;

	/** The file types the viewer loads as featured data without conversion. */
	ImmutableList<FileExtension> getDataFileFilters();
}
