/*
 * Check-box action that sets the animation view's mode to PAUSE. Clicking it when it is not
 * checked applies the mode. A second click, which unchecks the box, is undone so the button stays
 * selected.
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
 * Pause the animation in the animation view.
 */
public class AnimationPauseAction extends Action
{

    // PRIVATE STATIC FIELDS

    // Logger
    private static final Logger log = Logger.getLogger ( AnimationPauseAction.class );


    // PRIVATE FIELDS  

    // View we're interacting with.
    private final IAnimationView m_AnimationView;


    // PUBLIC CONSTRUCTOR

    public AnimationPauseAction ( IAnimationView p_AnimationView, String p_Text, ImageDescriptor p_Image )
    {
        // Check-box style, so a click flips the checked state before run is called.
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
        AnimationMode mode = AnimationMode.PAUSE;
        if ( Debug.debug () )
        {
            log.debug ( MoreObjects
                    .toStringHelper ( "Animation mode changed " )
                    .add ( "mode", mode )
                    .add ( "isChecked", isChecked () )
                    .toString () );
        }

        // Example: a click on an unchecked button makes it checked, and the mode is applied; a
        // click on a checked button unchecks it, and the else branch checks it again without
        // calling setMode.
        if ( isChecked () )
            m_AnimationView.setMode ( mode );
        else
            this.setChecked ( true );
    };    

}
