/*
 * Push-button action that asks its animation view to open its configuration. It does this by
 * firing the CONFIGURE event name as a property change.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Open the animation configuration in the animation view.
 */
public class AnimationConfigureAction extends Action
{

	// PRIVATE STATIC FIELDS

	// Logger
	private static final Logger log = Logger.getLogger ( AnimationConfigureAction.class );


	// PRIVATE FIELDS  

	// View we're interacting with.
	private final IAnimationView m_AnimationView;


	// PUBLIC CONSTRUCTOR

	public AnimationConfigureAction ( IAnimationView p_AnimationView, String p_Text, ImageDescriptor p_Image )
	{
		// AS_PUSH_BUTTON means the button is not toggled, so isChecked in the debug line stays
		// false.
		super( p_Text, IAction.AS_PUSH_BUTTON );
		this.setImageDescriptor ( p_Image );
		this.setId ( this.getClass ().getName () );
		m_AnimationView = p_AnimationView;
	}


	// PUBLIC METHODS    

	@Override
	public void run ()
	{
		if ( Debug.debug () )
		{
			log.debug ( String.format ( "Animation configuration view activated (isChecked: %s)", isChecked () ) );
		}
		// The view is given only the event's string form; how that change is handled is up to the
		// view.
		m_AnimationView.firePropertyChange ( AnimationViewEvent.CONFIGURE.toString () );
	};    

}
