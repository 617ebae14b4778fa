/*
 * Maps a label provider type to a new provider built from the given data; getIdentifyObject uses
 * it when reading saved objects.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;

public final class IdentifyObjectLabelProviderFactory
{
	private IdentifyObjectLabelProviderFactory()
	{
	}

	public static AbstractIdentifyObjectLabelProvider factory(
		final IdentifyObjectLabelProviderType p_Type,
		final Object... p_Data )
	{
		switch ( p_Type )
		{
		case AREA:
			return new IdentifyObjectAreaLabelProvider( p_Data );
		case STANDARD:
			return new IdentifyObjectLabelProvider( p_Data );
		default:
			// Any type without a matching provider gives null, which callers must handle.
			return null;
		}
	}
}
