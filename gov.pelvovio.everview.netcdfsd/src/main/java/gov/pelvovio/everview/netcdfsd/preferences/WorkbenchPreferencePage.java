package gov.pelvovio.everview.netcdfsd.preferences;

import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;
import gov.pelvovio.everview.netcdfsd.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Provides preference page GUI for the NetCDF-SD plugin. Very basic. We just
 * need access to a PreferenceStore.
 */
public class WorkbenchPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Create field for a preference that has a boolean type
	 *
	 * @param p_Key
	 *            - Preference key to be visible and editable from this table
	 */
	private void addBooleanField(PrefKey p_Key) {
		// The field's preference name must be the enum name, matching PrefVal, so the page and
		// PrefVal read and write the same entry.
		BooleanFieldEditor field = new BooleanFieldEditor(p_Key.toString(), PrefDesc.get(p_Key), getFieldEditorParent());
		addField(field);
	}

	/**
	 * Create field for a preference that has a double type
	 *
	 * @param p_Key
	 *            - Preference key to be visible and editable from this table
	 */
	private void addDoubleField(PrefKey p_Key) {
		// Doubles are edited as text; there is no numeric range check here, only the verify
		// listener below.
		StringFieldEditor field = new StringFieldEditor(p_Key.toString(), PrefDesc.get(p_Key) + ":", getFieldEditorParent());
		// Validation runs on every keystroke, so the page's valid state updates while the user
		// types.
		field.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		// The verify listener is attached to the text control, so each edit passes through
		// NumberVerifyListener before the text changes.
		field.getTextControl(getFieldEditorParent()).addListener(SWT.Verify, new NumberVerifyListener());
		addField(field);
	}

	/**
	 * Create field for a preference that has an integer type
	 *
	 * @param p_Key
	 *            - Preference key to be visible and editable from this table
	 */
	private void addIntegerField(PrefKey p_Key) {
		// The label gets a trailing ":", which the boolean checkbox label does not.
		IntegerFieldEditor field = new IntegerFieldEditor(p_Key.toString(), PrefDesc.get(p_Key) + ":", getFieldEditorParent());
		addField(field);
	}

	/**
	 * Create field for a preference that has a string type
	 *
	 * @param p_Key
	 *            - Preference key to be visible and editable from this table
	 */
	private void addStringField(PrefKey p_Key) {
		StringFieldEditor field = new StringFieldEditor(p_Key.toString(), PrefDesc.get(p_Key) + ":", getFieldEditorParent());
		addField(field);
	}

	/**
	 * Create the preference page with a grid layout
	 */
	public WorkbenchPreferencePage() {
		// GRID lays each field editor out as label and control in columns.
		super(GRID);
	}

	/**
	 * Create a field for each preference we want to have viewable from this
	 * table
	 */
	@Override
	protected void createFieldEditors() {
		// Only these two keys are editable here; REVIEW_COMPOSITES_EXPANDED has a default and a
		// description but no field.
		addStringField( PrefKey.OUTPUT_FILE_PREFIX );
		addBooleanField( PrefKey.OPEN_TABLE_AFTER_SUBSET );
	}

	/**
	 * Get the preference store to use with this table
	 *
	 * @param workbench
	 *            - Not useful
	 */
	@Override
	public void init(IWorkbench workbench) {
		// This is the same store PrefVal uses, but taking it here does not run makeDefaults;
		// defaults get registered when PrefDesc builds the labels.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("General Preferences");
	}

}
