package gov.pelvovio.everview.netcdfsd.preferences;

import java.util.Hashtable;

/**
 *
 * PrefSetup - Defines the preference defaults and description messages
 *             to be used with the preference page
 */
public class PrefSetup {

	/** Keep track of whether defaults have been made yet or not */
	public static Boolean isSetup = false;

	/**
	 * Creates the preference defaults
	 */
	public static void makeDefaults() {
	    // open table after subset default
	    PrefVal.setDefaultBoolean( PrefKey.OPEN_TABLE_AFTER_SUBSET, true );

	    // file output prefix default
	    PrefVal.setDefaultString( PrefKey.OUTPUT_FILE_PREFIX, "subset_" );

	    // review properties expanded default
	    PrefVal.setDefaultBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED, false );
	}

	/**
	 * Defines descriptive text for each preference
	 *
	 * @return - A hashtable containing the descriptive text for each preference
	 */
	public static Hashtable<PrefKey, String> makeDescriptions() {
		// A fresh table is built on every call; PrefDesc keeps the first one it gets.
		Hashtable<PrefKey, String> descriptions = new Hashtable<PrefKey, String>();

		// description for opening the table view after subsetting
		descriptions.put(PrefKey.OPEN_TABLE_AFTER_SUBSET,
                "Open table view after subsetting");

		// description for output file prefix
		descriptions.put(PrefKey.OUTPUT_FILE_PREFIX, "Output file prefix");

        // description for review properties expanded
		descriptions.put(PrefKey.REVIEW_COMPOSITES_EXPANDED, "Review properites expanded");

		// Building the descriptions also writes the defaults, so opening the preference page
		// registers them even if PrefVal has not run yet. Running it twice only rewrites the same
		// defaults.
		makeDefaults();

		// Any PrefKey without a put above is left out here and shown by its enum name.
		return descriptions;
	};
}
