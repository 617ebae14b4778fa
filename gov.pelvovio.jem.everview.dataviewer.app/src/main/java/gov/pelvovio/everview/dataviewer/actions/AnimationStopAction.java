/*
 * Check-box action that sets the animation view's mode to STOP. A click applies the mode when it
 * leaves the box checked. If the click unchecks the box, it is checked again, so the button stays
 * selected while STOP is the current mode.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Stop the animation in the animation view.
 */
public class AnimationStopAction extends Action
{

    // PRIVATE STATIC FIELDS

    // Logger
    private static final Logger log = Logger.getLogger ( AnimationStopAction.class );


    // PRIVATE FIELDS  

    // View we're interacting with.
    private final IAnimationView m_AnimationView;


    // PUBLIC CONSTRUCTOR

    public AnimationStopAction ( IAnimationView p_AnimationView, String p_Text, ImageDescriptor p_Image )
    {
        // Check-box style, so the checked state flips before run is called.
        super( p_Text, IAction.AS_CHECK_BOX );
        this.setImageDescriptor ( p_Image );
        this.setId ( this.getClass ().getName () );
        m_AnimationView = p_AnimationView;
    }


    // PUBLIC METHODS    

    @Override
    public void run ()
    {
        // Get the mode for this action
        AnimationMode mode = AnimationMode.STOP;
        if ( Debug.debug () )
        {
            log.debug ( MoreObjects
                    .toStringHelper ( "Animation mode changed " )
                    .add ( "mode", mode )
                    .add ( "isChecked", isChecked () )
                    .toString () );
        }

        // Example: the first click checks the box and applies STOP; a second click would uncheck
        // it, so the else branch checks it again and leaves the view's mode as it was.
        if ( isChecked () )
            m_AnimationView.setMode ( mode );
        else
            this.setChecked ( true );
    };    

}
