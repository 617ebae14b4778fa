package gov.pelvovio.jem.internal.conf;

import gov.pelvovio.jem.internal.preferences.IPreference;

/**
 * A configuration setting that is kept in the preference store and can be edited on a preference
 * page.
 */
public interface IConfigKey {

    /**
     * The preference that stores the setting.
     */
    IPreference toPreference();
}
