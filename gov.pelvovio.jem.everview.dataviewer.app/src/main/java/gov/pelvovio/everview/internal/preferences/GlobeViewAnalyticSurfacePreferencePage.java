/*
 * Builds the preference page for the experimental analytic surface: an enable toggle, an inversion
 * toggle and two decimal values for height and height scale.
 */
package gov.pelvovio.everview.internal.preferences;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobeViewAnalyticSurfacePreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{

	public GlobeViewAnalyticSurfacePreferencePage( )
	{
		super( "Analytic Surface (Experimental!)" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.ANALYTIC_SURFACE_ENABLE );

		// No bounds are given, so the only limit on input is whatever the unbounded number verify
		// listener enforces.
		addDoubleFieldWithHelp( Pref.ANALYTIC_SURFACE_HEIGHT );
		addDoubleFieldWithHelp( Pref.ANALYTIC_SURFACE_HEIGHT_SCALE_FACTOR );
		addBooleanFieldWithHelp( Pref.ANALYTIC_SURFACE_INVERTED );
	}
}
