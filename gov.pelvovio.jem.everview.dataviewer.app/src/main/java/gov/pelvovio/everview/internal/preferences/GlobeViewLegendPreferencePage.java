/*
 * Builds the legend preference page: bounded size and font fields, colour pickers, an orientation
 * radio group and display toggles.
 */
package gov.pelvovio.everview.internal.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobeViewLegendPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public GlobeViewLegendPreferencePage( )
	{
		super( "Legend Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		// The upper bound is read from the max-width preference when the page is built; changes to
		// that max take effect only when the page is rebuilt, and the same holds for height below.
		addIntegerFieldWithHelp( Pref.LEGEND_WIDTH, 100, Pref.LEGEND_MAX_WIDTH.getInteger( ) );
			
		addIntegerFieldWithHelp( Pref.LEGEND_HEIGHT, 100, Pref.LEGEND_MAX_HEIGHT.getInteger( ) );
		
		addIntegerFieldWithHelp( Pref.COLOR_RAMP_LEGEND_MIN_FONT_SIZE, 6, 16 );
		
		addBooleanFieldWithHelp( Pref.COLOR_RAMP_LEGEND_SHOW_GAPS );
		
		addIntegerFieldWithHelp( Pref.LEGEND_TRAILING_DIGITS, 0, 20 );
		
		// Between 2 and 36 automatic interval labels, inclusive.
		addIntegerFieldWithHelp( Pref.COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS, 2, 36 );
		
		addColorFieldWithHelp( Pref.LEGEND_FOREGROUND_FONT_COLOR );
		addColorFieldWithHelp( Pref.LEGEND_BACKGROUND_FONT_COLOR );

		// Orientation is stored as the SWT VERTICAL or HORIZONTAL int written as a string.
		String[][] legendLabelOrientationLabelsAndValues = new String[2][];
		legendLabelOrientationLabelsAndValues[0] = new String[] {
			"Vertical", String.valueOf( SWT.VERTICAL )
		};
		legendLabelOrientationLabelsAndValues[1] = new String[] {
			"Horizontal",
			String.valueOf( SWT.HORIZONTAL )
		};
		
		// Two options in two columns, so both sit on one row.
		addRadioGroupFieldWithHelp(
				Pref.LEGEND_LABEL_ORIENTATION, 
				legendLabelOrientationLabelsAndValues.length, 
				legendLabelOrientationLabelsAndValues );

		addBooleanFieldWithHelp( Pref.SHOW_COLOR_RAMP_CLASS_NAMES );
		
		addBooleanFieldWithHelp( Pref.LEGEND_VALUE_GROUPING_ENABLED );
	}
}
