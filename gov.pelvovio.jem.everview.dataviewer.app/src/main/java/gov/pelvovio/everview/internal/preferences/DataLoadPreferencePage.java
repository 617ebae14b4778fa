/*
 * Builds the data loader preference page: checkbox options for preloading, date search and
 * matching, focus and converter recall, then bounded counts for history lengths and preset
 * colours.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.everview.internal.constants.DataLoaderConstants;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class DataLoadPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public DataLoadPreferencePage( )
	{
		super( "Data Loader Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.DATA_LOAD_PRELOAD_ENABLE );
		
		addBooleanFieldWithHelp( Pref.DATA_LOAD_ENABLE_DATE_SEARCH );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_FOCUS_DATA_ENABLE );
		addBooleanFieldWithHelp( Pref.DATA_LOAD_REMEMBER_CONVERTER );
		
		// History counts accept 0 through 100 inclusive.
		addIntegerFieldWithHelp( Pref.DATASET_HISTORY_COUNT, DataLoaderConstants.DATASET_HISTORY_COUNT_MIN,
				DataLoaderConstants.DATASET_HISTORY_COUNT_MAX );
		addIntegerFieldWithHelp( Pref.THREDDS_HISTORY_COUNT, DataLoaderConstants.THREDDS_HISTORY_COUNT_MIN,
				DataLoaderConstants.THREDDS_HISTORY_COUNT_MAX );

		// Lower bound of 1 means at least one preset colour is always configured.
		addIntegerFieldWithHelp( Pref.COLOR_RAMP_PRESET_COLORS, 1, 128 );
	}
}
