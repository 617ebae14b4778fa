/*
 * Check-box toolbar action that turns animation mode on or off for a single data view section. It
 * inherits from AbstractGlobeSectionAction the preference-based enablement and visibility, using
 * the change-animation-mode and animation-widget-visible keys. A click sends the new checked state
 * to the view as an ANIMATION_MODE_ENABLED property change.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Enables animation mode. This is implemented as a toggle toolbar button. If this button is enabled,
 * animation can be controlled by the slider, play button, pause button and stop button.
 */
public class AnimationModeAction extends AbstractGlobeSectionAction
{

	// PUBLIC CONSTRUCTOR 

	/*
	 * Construct an animation mode action (a toggle button).
	 * 
	 * @param p_View We will be changing animation mode for this particular view.
	 * 
	 * @param p_Text We need a text for the button.
	 * 
	 * @param p_Image We need an image for the button.
	 */
	public AnimationModeAction ( IDataViewPart p_View, String p_Text, ImageDescriptor p_Image )
	{
		super( p_View, p_Text, IAction.AS_CHECK_BOX, p_Image );
		this.setId ( this.getClass ().getName () );
		// Goes through the overridden setEnabled, so the saved requested value starts as false and
		// the action stays disabled until the owner enables it, whatever the preference says.
		this.setEnabled ( false );
	}


	@Override
	protected PrefKey getEnabledPrefKey ()
	{
		// Called from the superclass constructor, so it returns a constant and uses no fields.
		return PrefKey.UI_CHOICE_CHANGE_ANIMATION_MODE;
	}


	@Override
	protected PrefKey getVisiblePrefKey ()
	{
		return PrefKey.UI_WIDGET_VISIBLE_ANIMATION_ACTION;
	}


	// PUBLIC METHODS  

	@Override
	public void run ()
	{
		if ( Debug.debug () )
		{
			log.debug ( MoreObjects
					.toStringHelper ( "Animation Mode Enable " )
					.add ( "isChecked", isChecked () )
					.add ( "#", getView ().getSectionID () )
					.toString () );
		}
		// The checked state has already been toggled by the click, so the value sent is the new
		// mode: true turns animation mode on.
		getView ().firePropertyChange ( String.valueOf ( DataViewEvent.ANIMATION_MODE_ENABLED ),
				Boolean.valueOf ( isChecked () ) );
	};


}
