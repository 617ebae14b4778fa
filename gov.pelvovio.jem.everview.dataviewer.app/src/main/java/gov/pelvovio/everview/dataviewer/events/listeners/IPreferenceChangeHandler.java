/*
 * Callback that PreferenceChangeListener calls with the matched PrefKey and the old and new values
 * of a changed preference.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

public interface IPreferenceChangeHandler {
  public void
  handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue);
}
