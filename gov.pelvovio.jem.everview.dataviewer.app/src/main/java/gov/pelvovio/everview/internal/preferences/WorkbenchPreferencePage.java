/*
 * Builds the general preferences page: an optional welcome checkbox, the World Wind cache
 * directory, a radio group offering every DateSyncType constant, and fields for identify-object
 * output and animation speed.
 */
package gov.pelvovio.everview.internal.preferences;

import com.google.common.base.MoreObjects;

import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncType;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * This class supports the General EverVIEW Preferences page.
 * 
 */
public class WorkbenchPreferencePage extends AbstractPreferencePage
    implements IWorkbenchPreferencePage {

  public WorkbenchPreferencePage() {
    super("General EverVIEW Preferences");
  }

  @Override
  protected void createFieldEditors() {
    // Allow user to re-enable the welcome when it is currently disabled.
    final String showIntroKey = "showIntro";
    // The checkbox is added only while the platform's showIntro value is false, so once it is
    // re-enabled and saved, the field is left out the next time the page is built.
    if (!PlatformUI.getPreferenceStore().getBoolean(showIntroKey)) {
      addField(new BooleanFieldEditor(showIntroKey, "Show welcome at startup?", getFieldEditorParent()));
    }

    addDirectoryFieldWithHelp(Pref.WORLDWIND_CACHE);
    DateSyncType[] dateSyncTypes = DateSyncType.values();
    String[][] dateSyncLabelsAndValues = new String[dateSyncTypes.length][];
    for (int i = 0; i < dateSyncLabelsAndValues.length; i++) {
      // Each row pairs the constant's description, used as the label, with its toString text, used
      // as the stored value. If building a row throws, the failure is logged and that slot stays
      // null, while the array keeps its full length.
      try {
        dateSyncLabelsAndValues[i] =
            new String[] {dateSyncTypes[i].getDescription(), dateSyncTypes[i].toString()};
      } catch (Exception e) {
        log.warn(
            MoreObjects.toStringHelper("Unable to create object for given date synchronization type.")
                .add("type", dateSyncTypes[i]).toString(),
            e);
      }
    }
    addRadioGroupFieldWithHelp(Pref.DATE_SYNCHRONIZATION_TYPE, dateSyncLabelsAndValues.length,
        dateSyncLabelsAndValues);
    addIntegerFieldWithHelp(Pref.IDENTIFY_OBJECT_VALUE_TRAILING_DIGITS, 0, 10);
    addStringFieldWithHelp(Pref.IDENTIFY_OBJECT_DEFAULT_NAME);
    addIntegerFieldWithHelp(Pref.SLOW_ANIMATION_SPEED_MS, 100, 10000);
    addBooleanFieldWithHelp(Pref.IDENTIFY_APPEND_LOADED_LIST);
  }
}
