/*
 * Builds the preferences for the identify-object bubble and marker: an enable toggle, an area unit
 * combo built from AreaUnit, a circle size, outline and bubble colours, opacity, scale, font size
 * and style, insets and bubble shape. Choice lists are built as {label, stored value} rows before
 * each choice editor is added.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.nasa.worldwind.avlist.AVKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;

import java.awt.Font;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobeViewIdentifyObjectsPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public GlobeViewIdentifyObjectsPreferencePage( )
	{
		super( "Identify Object Display Preferences" );
	}


	@Override
	protected void createFieldEditors( )
	{
		addBooleanFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_ENABLE );
		
		// Build the label/value pairs for the area unit combo.
		AreaUnit[] areaUnitTypes = AreaUnit.values( );
		// One row per area unit, in enum order; the plural form is shown and toString() is the
		// value stored.
		String[][] identifyObjectLabelAreaTypeLabelsAndValues =
				new String[ areaUnitTypes.length ][];
		for ( int i = 0; i < identifyObjectLabelAreaTypeLabelsAndValues.length; i++ )
		{
			try
			{
				identifyObjectLabelAreaTypeLabelsAndValues[ i ] =
						new String[] {
								areaUnitTypes[ i ].getPlural( ),
								areaUnitTypes[ i ].toString( ) };
			}
			catch ( Exception e )
			{
				// Logged and skipped, so the loop goes on to the remaining units.
				log.warn(
						"Unable to create object for given area unit type {type="
								+ areaUnitTypes[ i ] + "}", e );
			}
		}
		
		addComboFieldWithHelp(
				Pref.IDENTIFY_OBJECT_LABEL_AREA_TYPE,
				identifyObjectLabelAreaTypeLabelsAndValues );
		
		// Decimal size limited to 0–10000 through the verify listener.
		addDoubleFieldWithHelp( Pref.GLOBE_VIEW_IDOBJ_CIRCLE_SIZE, 0d, 10000d );
		
		addColorFieldWithHelp( Pref.GLOBE_VIEW_IDOBJ_OUTLINE_COLOR );
		
		addColorFieldWithHelp( Pref.GLOBE_VIEW_IDOBJ_INTERIOR_COLOR );
		
		addColorFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BACKGROUND_COLOR );
		
		addColorFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_FOREGROUND_COLOR );
		
		addColorFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BORDER_COLOR );
		
		// Opacity 0–100 and scale 0–200, both inclusive.
		addIntegerFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_OPACITY, 0, 100 );
		
		addIntegerFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_SCALE, 0, 200 );
		
		addIntegerFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_FONT_SIZE, 6, 50 );
		
		// Stored values are the java.awt.Font style ints written as strings, so readers must parse
		// them back to int.
		String[][] fontStyleLabelsAndValues =
				new String[][] {
						{ "Plain", String.valueOf( Font.PLAIN ) },
						{ "Italic", String.valueOf( Font.ITALIC ) },
						{ "Bold", String.valueOf( Font.BOLD ) } };
		
		// Column count equals option count, which puts all three styles on one row.
		addRadioGroupFieldWithHelp(
				Pref.GLOBE_VIEW_IDOBJBUBBLE_FONT_STYLE,
				fontStyleLabelsAndValues.length,
				fontStyleLabelsAndValues );
		
		addIntegerFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS, 0, 25 );
		
		addIntegerFieldWithHelp( Pref.GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS, 0, 25 );
		
		// The stored value is the AVKey shape constant itself, so it can be read back and used
		// directly.
		String[][] shapeLabelsAndValues =
				new String[][] {
						{ "Ellipse", AVKey.SHAPE_ELLIPSE },
						{ "Rectangle", AVKey.SHAPE_RECTANGLE } };
		
		addRadioGroupFieldWithHelp(
				Pref.GLOBE_VIEW_IDOBJBUBBLE_SHAPE,
				shapeLabelsAndValues.length,
				shapeLabelsAndValues );
	}
}
