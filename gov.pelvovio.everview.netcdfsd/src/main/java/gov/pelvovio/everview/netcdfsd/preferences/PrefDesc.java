package gov.pelvovio.everview.netcdfsd.preferences;

import java.util.Hashtable;

/**
 * Provides descriptions for use in the Preferences window. This works because
 * we're using Strings for the param in the PreferencePage fields.
 */
public class PrefDesc {

    /** The description for each key */
    protected static Hashtable<PrefKey, String> descriptions = null;

    /**
     * Get the description for a key
     *
     * @param p_Key - The key which we want a description of
     * @return - The description for p_Key (or just p_Key as a string if a
     *         description can't be found)
     */
    public static String get(PrefKey p_Key) {
        // The table is built once, on first use, and shared afterwards; this check-then-set is not
        // synchronized.
        if (descriptions == null) {
            descriptions = PrefSetup.makeDescriptions();
        }

        // A key with no entry falls back to the enum constant name, e.g. "OUTPUT_FILE_PREFIX".
        if (descriptions.containsKey(p_Key))
            return descriptions.get(p_Key);
        else
            return p_Key.toString();
    }

}
