package gov.pelvovio.everview.netcdfsd.preferences;

import gov.pelvovio.everview.netcdfsd.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Provides easy access to the Eclipse preferences We do this by modifying the
 * Eclipse preferences class to ensure type of returned value. ONLY KEYS IN
 * PREFKEY ARE ALLOWED TO BE USED FOR PREFERENCES IN THIS PLUGIN.
 */
public class PrefVal {

	/**
	 * Get a preference that is a boolean
	 *
	 * @param p_Key
	 *            - Preference key that has a boolean preference to retrieve
	 * @return - Preference value
	 */
	public static Boolean getBoolean(PrefKey p_Key) {
		// The store is keyed by the enum constant name, so renaming a PrefKey constant orphans any
		// value already saved under the old name.
		return getStore().getBoolean(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is a boolean
	 *
	 * @param p_Key
	 *            - Preference key that has a boolean preference to retrieve
	 * @return - The default preference for key p_Key, with type boolean
	 */
	public static Boolean getDefaultBoolean(PrefKey p_Key) {
		// Defaults come from PrefSetup.makeDefaults, which getStore runs once before the first
		// store access.
		return getStore().getDefaultBoolean(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is a double
	 *
	 * @param p_Key
	 *            - Preference key that has a double preference to retrieve
	 * @return - The default preference for key p_Key, with type double
	 */
	public static Double getDefaultDouble(PrefKey p_Key) {
		// No double default is registered in makeDefaults, so this returns whatever the store
		// gives for an unset default.
		return getStore().getDefaultDouble(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is a float
	 *
	 * @param p_Key
	 *            - Preference key that has a float preference to retrieve
	 * @return - The default preference for key p_Key, with type float
	 */
	public static Float getDefaultFloat(PrefKey p_Key) {
		// No float default is registered in makeDefaults.
		return getStore().getDefaultFloat(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is an integer
	 *
	 * @param p_Key
	 *            - Preference key that has an integer preference to retrieve
	 * @return - The default preference for key p_Key, with type integer
	 */
	public static Integer getDefaultInteger(PrefKey p_Key) {
		// No integer default is registered in makeDefaults.
		return getStore().getDefaultInt(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is a long
	 *
	 * @param p_Key
	 *            - Preference key that has a long preference to retrieve
	 * @return - The default preference for key p_Key, with type long
	 */
	public static Long getDefaultLong(PrefKey p_Key) {
		// No long default is registered in makeDefaults.
		return getStore().getDefaultLong(p_Key.toString());
	}

	/**
	 * Gets the default preference for a specific key that is a string
	 *
	 * @param p_Key
	 *            - Preference key that has a string preference to retrieve
	 * @return - The default preference for key p_Key, with type string
	 */
	public static String getDefaultString(PrefKey p_Key) {
		// OUTPUT_FILE_PREFIX has the default "subset_" from makeDefaults.
		return getStore().getDefaultString(p_Key.toString());
	}

	/**
	 * Get a preference that is a double
	 *
	 * @param p_Key
	 *            - Preference key that has a double preference to retrieve
	 * @return - Preference value
	 */
	public static Double getDouble(PrefKey p_Key) {
		// Returns the store's double for this key; a key without a double default gets whatever
		// the store uses for unset keys.
		return getStore().getDouble(p_Key.toString());
	}

	/**
	 * Get a preference that is a float
	 *
	 * @param p_Key
	 *            - Preference key that has a float preference to retrieve
	 * @return - Preference value
	 */
	public static Float getFloat(PrefKey p_Key) {
		// Same rule as getDouble, for floats.
		return getStore().getFloat(p_Key.toString());
	}

	/**
	 * Get a preference that is an integer
	 *
	 * @param p_Key
	 *            - Preference key that has an integer preference to retrieve
	 * @return - Preference value
	 */
	public static Integer getInteger(PrefKey p_Key) {
		// Same rule as getDouble, for ints.
		return getStore().getInt(p_Key.toString());
	}

	/**
	 * Get a preference that is a long
	 *
	 * @param p_Key
	 *            - Preference key that has a long preference to retrieve
	 * @return - Preference value
	 */
	public static Long getLong(PrefKey p_Key) {
		// Same rule as getDouble, for longs.
		return getStore().getLong(p_Key.toString());
	}

	/**
	 * Retrieves the Eclipse preferences instance for this plugin
	 *
	 * @return - Eclipse preferences instance for this plugin
	 */
	protected static IPreferenceStore getStore() {
		// The flag is set before makeDefaults runs because makeDefaults calls setDefault*, which
		// call getStore again; setting it afterwards would recurse without end. The check-then-set
		// is not synchronized.
		if (PrefSetup.isSetup == false) {
			PrefSetup.isSetup = true;
			PrefSetup.makeDefaults();
		}
		// Needs the plugin Activator to be started; every getter and setter here goes through this
		// call.
		return Activator.getDefault().getPreferenceStore();
	}

	/**
	 * Get a preference that is a string
	 *
	 * @param p_Key
	 *            - Preference key that has a string preference to retrieve
	 * @return - Preference value
	 */
	public static String getString(PrefKey p_Key) {
		// OUTPUT_FILE_PREFIX falls back to its default "subset_" when the user has set nothing.
		return getStore().getString(p_Key.toString());
	}

	/**
	 * Set a preference on the preference store for key p_Key that is boolean
	 *
	 * @param p_Key
	 *            - Preference key that has a boolean preference to set
	 * @param b
	 *            - Value to set
	 */
	public static void setBoolean(PrefKey p_Key, Boolean b) {
		// The value is unboxed, so a null b throws NullPointerException before anything is stored.
		getStore().setValue(p_Key.toString(), b.booleanValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * boolean
	 *
	 * @param p_Key
	 *            - Preference key that has a boolean preference to set
	 * @param b
	 *            - Value to set
	 */
	public static void setDefaultBoolean(PrefKey p_Key, Boolean b) {
		// Called from makeDefaults while getStore is already running; the isSetup flag keeps that
		// nested getStore call from running makeDefaults again.
		getStore().setDefault(p_Key.toString(), b.booleanValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * double
	 *
	 * @param p_Key
	 *            - Preference key that has a double preference to set
	 * @param d
	 *            - Value to set
	 */
	public static void setDefaultDouble(PrefKey p_Key, Double d) {
		// A null d throws NullPointerException on unboxing.
		getStore().setDefault(p_Key.toString(), d.doubleValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * float
	 *
	 * @param p_Key
	 *            - Preference key that has a float preference to set
	 * @param f
	 *            - Value to set
	 */
	public static void setDefaultFloat(PrefKey p_Key, Float f) {
		// A null f throws NullPointerException on unboxing.
		getStore().setDefault(p_Key.toString(), f.floatValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * integer
	 *
	 * @param p_Key
	 *            - Preference key that has a integer preference to set
	 * @param i
	 *            - Value to set
	 */
	public static void setDefaultInteger(PrefKey p_Key, Integer i) {
		// A null i throws NullPointerException on unboxing.
		getStore().setDefault(p_Key.toString(), i.intValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * long
	 *
	 * @param p_Key
	 *            - Preference key that has a long preference to set
	 * @param l
	 *            - Value to set
	 */
	public static void setDefaultLong(PrefKey p_Key, Long l) {
		// A null l throws NullPointerException on unboxing.
		getStore().setDefault(p_Key.toString(), l.longValue());
	}

	/**
	 * Set a default preference on the preference store for key p_Key that is
	 * string
	 *
	 * @param p_Key
	 *            - Preference key that has a string preference to set
	 * @param s
	 *            - Value to set
	 */
	public static void setDefaultString(PrefKey p_Key, String s) {
		// Passed through without a null check.
		getStore().setDefault(p_Key.toString(), s);
	}

	/**
	 * Set a preference on the preference store for key p_Key that is double
	 *
	 * @param p_Key
	 *            - Preference key that has a double preference to set
	 * @param d
	 *            - Value to set
	 */
	public static void setDouble(PrefKey p_Key, Double d) {
		// A null d throws NullPointerException on unboxing.
		getStore().setValue(p_Key.toString(), d.doubleValue());
	}

	/**
	 * Set a preference on the preference store for key p_Key that is float
	 *
	 * @param p_Key
	 *            - Preference key that has a float preference to set
	 * @param f
	 *            - Value to set
	 */
	public static void setFloat(PrefKey p_Key, Float f) {
		// A null f throws NullPointerException on unboxing.
		getStore().setValue(p_Key.toString(), f.floatValue());
	}

	/**
	 * Set a preference on the preference store for key p_Key that is integer
	 *
	 * @param p_Key
	 *            - Preference key that has a integer preference to set
	 * @param i
	 *            - Value to set
	 */
	public static void setInteger(PrefKey p_Key, Integer i) {
		// A null i throws NullPointerException on unboxing.
		getStore().setValue(p_Key.toString(), i.intValue());
	}

	/**
	 * Set a preference on the preference store for key p_Key that is long
	 *
	 * @param p_Key
	 *            - Preference key that has a long preference to set
	 * @param l
	 *            - Value to set
	 */
	public static void setLong(PrefKey p_Key, Long l) {
		// A null l throws NullPointerException on unboxing.
		getStore().setValue(p_Key.toString(), l.longValue());
	}

	/**
	 * Set a preference on the preference store for key p_Key that is string
	 *
	 * @param p_Key
	 *            - Preference key that has a string preference to set
	 * @param s
	 *            - Value to set
	 */
	public static void setString(PrefKey p_Key, String s) {
		// Passed through as given, with no unboxing or null check.
		getStore().setValue(p_Key.toString(), s);
	}
}
