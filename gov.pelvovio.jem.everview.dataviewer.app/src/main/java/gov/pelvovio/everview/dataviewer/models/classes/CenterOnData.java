/*
 * Carries an immutable request to center a view on data: the source model, one or more
 * coordinates, identify objects and an optional bounding sector. The constructors check and copy
 * their inputs once, and the getters then return those copies without further work. Equality and
 * hashing look only at the source and the identify objects.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

public class CenterOnData implements ICenterOnData
{
	
	private final List<Coordinate> m_Locations;
	private final IDataModel m_Source;
	private final List<IdentifyObject> m_IdentifyObjects;
	private final Optional<Sector> m_BoundingSector;
	
	public CenterOnData(
			IDataModel p_Source,
			List<Coordinate> p_Locations,
			Collection<IdentifyObject> p_IdentifyObjects
	)
	{
		// Delegates with an empty Optional, so getBoundingSector never returns null.
		this(
				p_Source,
				p_Locations,
				Optional.ofNullable(null),
				p_IdentifyObjects
		);
	}

	public CenterOnData(
			IDataModel p_Source,
			List<Coordinate> p_Locations,
			Optional<Sector> p_BoundingSector,
			Collection<IdentifyObject> p_IdentifyObjects
	)
	{
		Preconditions.checkNotNull(p_Source, "Source model cannot be null.");
		Preconditions.checkNotNull(p_Locations, "Locations cannot be null.");
		// An empty location list is rejected with IllegalArgumentException, so getLocations always
		// has at least one coordinate.
		Preconditions.checkArgument(
				p_Locations.size() > 0,
				"Locations must have at least one element."
		);
		Preconditions.checkNotNull(p_BoundingSector, "Optional bounding sector cannot be null.");

		m_Source = p_Source;
		m_Locations = ImmutableList.copyOf(p_Locations);
		m_BoundingSector = p_BoundingSector;
		// Guava's copyOf throws NullPointerException on a null collection or null elements, so
		// identify objects must be non-null even though no explicit check is made.
		m_IdentifyObjects = ImmutableList.copyOf(p_IdentifyObjects);
	}


	@Override
	public boolean equals(Object p_Obj)
	{
		if(this == p_Obj)
		{
			return true;
		}

		if(!(p_Obj instanceof ICenterOnData))
		{
			return false;
		}

		ICenterOnData other = (ICenterOnData)p_Obj;
		
		// Locations and bounding sector are ignored, so two instances with the same source and
		// identify objects are equal even with different coordinates; any ICenterOnData
		// implementation can compare equal.
		if(
				Objects.equals(m_Source, ((ICenterOnData)p_Obj).getSource())
				&& Objects.deepEquals(m_IdentifyObjects, other.getIdentifyObjects())
		)
		{
			return true;
		}
		return false;
	}
	
	
	@Override
	public Optional<Sector> getBoundingSector()
	{
		return m_BoundingSector;
	}

	@Override
	public List<IdentifyObject> getIdentifyObjects()
	{
		return m_IdentifyObjects;
	}

	@Override
	public List<Coordinate> getLocations()
	{
		return m_Locations;
	}

	@Override
	public IDataModel getSource()
	{
		return m_Source;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals compares, which keeps equal objects with equal hash
		// codes.
		return Objects.hash(m_Source, m_IdentifyObjects);
	}

}
