/*
 * Labels identify objects with their name and their area in a chosen output unit. The unit comes
 * from the first data element, which is either an AreaUnit or a string looked up as an AreaUnit
 * constant; getData hands that unit back so the provider can be recreated. The area of the object
 * labelled most recently is cached, and the object itself is held through a weak reference so the
 * cache does not keep it alive.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnitConversion;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnitValue;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;

import java.lang.ref.WeakReference;

public class IdentifyObjectAreaLabelProvider extends AbstractIdentifyObjectLabelProvider
{
	/**
	 * Area of the object held in m_IdentifyObject; it is only valid while that reference still
	 * returns the object.
	 */
	private AreaUnitValue								m_CalculatedArea;
	private WeakReference< IdentifyObject >				m_IdentifyObject;
	private final AreaUnit								m_OutputAreaUnit;

	public IdentifyObjectAreaLabelProvider( final Object[] p_Data )
	{
		super( p_Data );

		// Code assumes there is at least one data object in the array
		if ( ( p_Data == null ) || ( p_Data.length < 1 ) )
		{
			throw new IllegalArgumentException(
				"Data should contain only one object, either an instance of the enum type AreaUnit or a string representation that is parseable to a AreaUnit." );
		}

		if ( p_Data[ 0 ] instanceof AreaUnit )
		{
			m_OutputAreaUnit = (AreaUnit)p_Data[ 0 ];
		}
		else
		{
			// The string is upper-cased before the lookup, so lower-case names are accepted; an
			// unknown name makes valueOf throw IllegalArgumentException.
			m_OutputAreaUnit = AreaUnit.valueOf( p_Data[ 0 ].toString().toUpperCase() );
		}

		// The reference starts empty, so the first getText call always computes an area.
		m_IdentifyObject = new WeakReference< >( null );
	}

	@Override
	public Object[] getData()
	{
		return new Object[] { getOutputAreaUnit() };
	}

	public AreaUnit getOutputAreaUnit()
	{
		return m_OutputAreaUnit;
	}

	@Override
	public String getText( final Object p_Element )
	{

		// IdentifyObjects show their names along with their area
		if ( p_Element instanceof IdentifyObject )
		{
			AreaUnitValue areaValue = null;
			final IdentifyObject identifyObject = IdentifyObject.class.cast( p_Element );

			try
			{
				// Cache the area value for the last IdentifyObject
				if ( Objects.equal( m_IdentifyObject.get(), p_Element ) )
				{
					areaValue = m_CalculatedArea;
				}

				else
				{
					areaValue = WorldWindGeometry.getArea( identifyObject.getGeometry(),
						identifyObject.getCRSTransformer(),
						WorldWindGeometry.DEFAULT_GLOBE );
					m_CalculatedArea = areaValue;
					m_IdentifyObject = new WeakReference< >( identifyObject );
				}

				// Process if we have a valid area
				if ( areaValue.getValue().doubleValue() > 0 )
				{

					final Double outputValue = AreaUnitConversion.convertTo(
						areaValue.getValue().doubleValue(),
						areaValue.getType(), this.m_OutputAreaUnit );

					// The singular unit name is used only for exactly 1.0; for example, 1.0 gives
					// the singular while 0.5 or 2.0 give the plural.
					final String unitString =
						outputValue.equals( 1.0 )
							? this.m_OutputAreaUnit.getSingular()
							: this.m_OutputAreaUnit.getPlural();

					return String.format( "%s (%s %s)",
						Abbreviation.of( !Strings.isNullOrEmpty( identifyObject.getValue() )
							? identifyObject.getNameValue()
							: "Loading...", Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES ),
						numberFormatter.format( outputValue ),
						unitString );
				}
			}
			catch ( final Exception e )
			{
				// Errors are logged rather than thrown, and the label falls back to the object's
				// value.
				log.error( MoreObjects.toStringHelper( "Couldn't calculate area. " )
					.add( "identifyObject", p_Element )
					.add( "areaType", m_OutputAreaUnit )
					.toString(),
					e );
			}
			return identifyObject.getValue();
		}
		else
		{
			// Elements that are not identify objects get the parent's text, abbreviated under the
			// same preference.
			return Abbreviation.of( super.getText( p_Element ), Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES );
		}
	}

	@Override
	public IdentifyObjectLabelProviderType getType()
	{
		return IdentifyObjectLabelProviderType.AREA;
	}
}
