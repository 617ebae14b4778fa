/*
 * Builds the chart view preference page: two display toggles, a date format string and bounded
 * integer fields for range buffer, series stroke width and font size offsets. Most bounds are
 * hard-coded; the stroke width bounds come from a shared constant range.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.everview.internal.constants.ChartConstants;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class ChartViewPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public ChartViewPreferencePage( )
	{
		super( "Chart View Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.SHOW_TIME_STEP_CHARTS_WHILE_ANIMATING );
		
		addBooleanFieldWithHelp( Pref.SHOW_ID_CHART_DATETIME );

		// Percent buffer, limited to 0–100 inclusive.
		addIntegerFieldWithHelp( Pref.ID_CHART_RANGE_PERCENT_BUFFER, 0, 100 );
		
		// Bounds come from the endpoints of a constant range, so that range must have both ends
		// bounded.
		addIntegerFieldWithHelp( Pref.ID_CHART_SERIES_STROKE_SIZE, 
				ChartConstants.ID_CHART_SERIES_STROKE_SIZE_RANGE.lowerEndpoint( ), 
				ChartConstants.ID_CHART_SERIES_STROKE_SIZE_RANGE.upperEndpoint( ) );
		
		addStringFieldWithHelp( Pref.ID_CHART_DATE_FORMAT );
		
		// Signed font offsets are allowed, from -12 to 20 inclusive, here and for tick labels
		// below.
		addIntegerFieldWithHelp( Pref.CHART_VIEW_LABEL_FONT_DELTA, -12, 20 );
		
		addIntegerFieldWithHelp( Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA, -12, 20 );
	}
}
