/*
 * Builds the globe view preference page: tiling and smoothing toggles, tiling quality and preload
 * depth, a scale bar unit combo and an image reprojection radio group. The reprojection choices
 * are built first but added last, because the order of the add calls, not the order of building,
 * sets what appears on screen.
 */
package gov.pelvovio.everview.internal.preferences;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.util.layers.ImageReprojectionType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ScaleBarUnits;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobeViewPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public GlobeViewPreferencePage( )
	{
		super( "Globe View Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.TILING_ENABLED );
		
		addBooleanFieldWithHelp( Pref.OPTIMIZED_TILE_CREATION );

		addBooleanFieldWithHelp( Pref.TILING_PRELOAD_ENABLED );

		addBooleanFieldWithHelp( Pref.GLOBE_VIEW_ENABLE_SMOOTHING );
		
		addBooleanFieldWithHelp( Pref.GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME );
		
		// Decimal quality from 0.0 to 10.0, enforced by the verify listener.
		addDoubleFieldWithHelp( Pref.TILING_QUALITY, 0.0, 10.0 );

		// Preload levels from 0 to 15 inclusive.
		addIntegerFieldWithHelp( Pref.TILING_PRELOAD_LEVELS, 0, 15 );
		
		// Each row is {description, numeric value as string}; the stored preference is that number
		// in text form, not an enum name.
		String[][] reprojectionTypeLabelsAndValues =
				new String[][]
				{
					{
							ImageReprojectionType.NONE.getDescription( ),
							String.valueOf( ImageReprojectionType.NONE.getValue( ) ) },
							{
									ImageReprojectionType.GRID_COVERAGE_RESAMPLE.getDescription( ),
									String.valueOf(
											ImageReprojectionType.GRID_COVERAGE_RESAMPLE.getValue( ) ) } };

		// Build the label/value pairs for the scale bar units combo.
		ScaleBarUnits[] scalebarUnitTypes = ScaleBarUnits.values( );
		// One row per ScaleBarUnits constant in enum order; the description is shown and
		// toString() is stored.
		String[][] scalebarUnitLabelsAndValues = 
				new String[ scalebarUnitTypes.length ][ ];
		for ( int i = 0; i < scalebarUnitLabelsAndValues.length; i++ )
		{
			try
			{
				scalebarUnitLabelsAndValues[ i ] = new String[] {
						scalebarUnitTypes[ i ].getDescription( ),
						scalebarUnitTypes[ i ].toString( ) };
			}
			catch ( Exception e )
			{
				// The helper turns the message and the failing unit into one readable line, and
				// the loop goes on to the next unit.
				log.warn( 
						MoreObjects.toStringHelper( "Unable to create object for given scalebar unit." )
							.add( "type", scalebarUnitTypes[ i ] ).toString( ), e );
			}
		}
		
		// Added before the reprojection group, so the scale bar units appear above it on the page.
		addComboFieldWithHelp(
				Pref.GLOBE_VIEW_SCALE_BAR_UNITS, 
				scalebarUnitLabelsAndValues );
		
		addRadioGroupFieldWithHelp(
				Pref.REPROJECTION_TYPE,
				reprojectionTypeLabelsAndValues.length,
				reprojectionTypeLabelsAndValues );
	}
}
