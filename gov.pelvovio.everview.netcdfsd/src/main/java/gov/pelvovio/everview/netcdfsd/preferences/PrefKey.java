package gov.pelvovio.everview.netcdfsd.preferences;

/**
 *
 * This enumeration holds the unique keys for each preference. The values in this
 * enumeration are the only keys allowed in the Eclipse Preferences accessor
 * used throughout the plugin.
 *
 * Preference descriptions can be added in the class PrefSetup
 */
public enum PrefKey {

	/**
	 * true/false If TableView should launch after running Slice and Dice
	 */
	OPEN_TABLE_AFTER_SUBSET,

	/**
	 * string If set then any subset file has this prefix appended to it's name.
	 */
	OUTPUT_FILE_PREFIX,

	/**
	 * true/false If review expanded is set to true then the review window
	 *             properties will be expanded when opening a new file.
	 */
	REVIEW_COMPOSITES_EXPANDED,

}
