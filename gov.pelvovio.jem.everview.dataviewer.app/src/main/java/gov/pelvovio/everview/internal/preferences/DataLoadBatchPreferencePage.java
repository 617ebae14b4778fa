/*
 * Builds the batch loader preference page as four checkbox preferences with help links, shown in
 * the order they are added, all stored in the shared workbench preference store.
 */
package gov.pelvovio.everview.internal.preferences;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class DataLoadBatchPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public DataLoadBatchPreferencePage( )
	{
		super( "Batch Loader Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.DATA_LOAD_BATCH_APPEND_TO_ENTRIES );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_BATCH_LOAD_ALL_VARIABLES );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_BATCH_REORDER_WHEN_SORTING );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_BATCH_SHOW_MIN_MAX_COLUMN );
	}
}
