/*
 * Default label provider that adds nothing to its parent and reports the STANDARD type, so the
 * factory and saved data can recreate it.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;

/**
 * Standard label provider for identify objects.
 */
class IdentifyObjectLabelProvider extends AbstractIdentifyObjectLabelProvider
{

	IdentifyObjectLabelProvider( final Object[] p_Data )
	{
		super( p_Data );
	}

	@Override
	public IdentifyObjectLabelProviderType getType()
	{
		return IdentifyObjectLabelProviderType.STANDARD;
	}
}
