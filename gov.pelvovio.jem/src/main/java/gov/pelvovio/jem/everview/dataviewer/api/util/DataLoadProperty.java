package gov.pelvovio.jem.everview.dataviewer.api.util;

/**
 * Keys of the properties that describe a featured data load: which file and variable, which dates,
 * how it is colored and shown. They are used as keys of a jem Properties map.
 */
public enum DataLoadProperty {

	/** Boolean: ignore any cached images of the data set. */
	CACHE_OVERRIDE,

	/** ColorItem[]: the color items of a custom color ramp. */
	COLOR_ITEMS,

	/** String: path of a color ramp file to read the ramp from. */
	COLOR_RAMP_FILE,

	/** Integer: the date index shown first. */
	DATE_INDEX,

	/** Integer[]: the date indices to load. */
	DATE_INDICES,

	/** String: the alias shown for the data set. */
	FILE_ALIAS,

	/** String: path of the data file. */
	FILE_PATH,

	/** MAMath.MinMax: the data range the color ramp spans. */
	MIN_MAX,

	/** Boolean: whether the data are drawn as tiles. */
	TILING,

	/** String: the alias shown for the variable. */
	VARIABLE_ALIAS,

	/** String: name of the variable to load. */
	VARIABLE_NAME,
}
