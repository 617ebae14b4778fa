/*
 * Builds the preference page where each abbreviation toggle is followed by the maximum length used
 * when that abbreviation is on. The toggles are plain checkboxes with no help link, and each
 * length field has one. The grid width is fixed here rather than left to the base class, and each
 * toggle is added straight before its length field so the pairs lay out together.
 */
package gov.pelvovio.everview.internal.preferences;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AbbreviationsPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{

	public AbbreviationsPreferencePage()
	{
		super( "Abbreviation Preferences" );
	}


	/**
	 * JFace calls this after createFieldEditors to size the grid, so this override replaces the
	 * column count the page would otherwise work out from its editors.
	 */
	@Override
	protected void adjustGridLayout( )
	{
		int numColumns = 4;
		((GridLayout)getFieldEditorParent().getLayout()).numColumns = numColumns;
	}


	@Override
	protected void createFieldEditors( )
	{
		// Shared upper bound for every length field below; setValidRange includes both ends, so
		// each accepts 4 through 250.
		int MAX_ALLOWED = 250;
		
		addBooleanField( Pref.ABBREVIATE_FILE_NAME );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_FILE_NAME_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_VARIABLE_NAME );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_VARIABLE_NAME_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_LEGEND_VARIABLE );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_LEGEND_VARIABLE_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_CHART_DATA_VARIABLE_NAME );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_CHART_DATA_VARIABLE_NAME_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_SHP_LAYERS );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_SHP_LAYERS_LENGTH, 4, MAX_ALLOWED );
		
		addBooleanField( Pref.ABBREVIATE_WMS_LAYERS );
		addIntegerFieldWithHelp( Pref.ABBREVIATE_WMS_LAYERS_LENGTH, 4, MAX_ALLOWED );
	}
}
