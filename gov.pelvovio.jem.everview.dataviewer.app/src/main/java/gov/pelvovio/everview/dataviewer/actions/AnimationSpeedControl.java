/*
 * Toolbar slider that sets animation speed in an animation view. The enabled state and starting
 * value are held in fields, so they can be set before the SWT slider exists and applied when
 * createControl builds it. Each slider move passes the selection to the view as a float speed. The
 * getters and setters fall back quietly when the widget is missing or disposed.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Slider;

/**
 * Control speed of the animation.
 */
public class AnimationSpeedControl extends ControlContribution
{

    // PRIVATE STATIC FIELDS

    // Logger
    private static final Logger log = Logger.getLogger ( AnimationSpeedControl.class );


    // PRIVATE FIELDS

    // Speed for the animation
    private Slider m_AnimationSpeedScale;
    // View we're interacting with.
    private final IAnimationView m_AnimationView;
    // Whether the entire speed control is enabled or not.
    private Boolean m_Enabled;
    // The start value
    private Integer m_StartValue;


    // PUBLIC CONSTRUCTOR

    public AnimationSpeedControl ( IAnimationView p_AnimationView, String p_Id )
    {
        super( p_Id );
        // The ID passed in is replaced straight away by the class name.
        this.setId ( this.getClass ().getName () );
        m_AnimationView = p_AnimationView;

        // By default, we're not enabled and the start value is '1'
        m_Enabled = false;
        m_StartValue = 1;
    }


    // PROTECTED METHODS    

    @Override
    protected Control createControl ( Composite p_Parent )
    {

        // Create the slider.
        m_AnimationSpeedScale = new Slider ( p_Parent, SWT.HORIZONTAL );
        m_AnimationSpeedScale.setToolTipText ( "Control animation speed." );

        // Slider range and step
        m_AnimationSpeedScale.setMinimum ( 1 );
        // SWT Slider's default thumb size is 10, so the selectable values run from 1 to 100
        // (maximum minus thumb), and each arrow click moves the value by 10.
        m_AnimationSpeedScale.setMaximum ( 110 );
        m_AnimationSpeedScale.setIncrement ( 10 );

        // Set the starting selection value
        m_AnimationSpeedScale.setSelection ( m_StartValue );

        // Add the selection listener
        m_AnimationSpeedScale.addSelectionListener ( new SelectionListener () {

            @Override
            public void widgetSelected ( SelectionEvent p_Event )
            {

                // Get the new speed
                Float newSpeed = ( ( Slider ) p_Event.widget ).getSelection () * 1.0f;
                if ( Debug.debug () )
                    log.debug ( String.format ( "Animation speed slider changed: %s", newSpeed ) );

                m_AnimationView.speedChanged ( newSpeed );
            }


            @Override
            public void widgetDefaultSelected ( SelectionEvent p_Event )
            {}

        } );

        // Set enabled according to whatever m_Enabled is set to 
        m_AnimationSpeedScale.setEnabled ( m_Enabled );

        return m_AnimationSpeedScale;
    }


    // GETTERS & SETTERS

    /**
     * Return the current animation speed selection.
     * 
     * @return See above.
     */
    public Integer getSelection ()
    {
        // Return 1 if the scale is not yet initialized or already disposed.
        if ( m_AnimationSpeedScale == null || m_AnimationSpeedScale.isDisposed () )
            return 1;

        try
        {
            // This can throw, for example when it is called off the UI thread; that case is logged
            // and 1 is returned.
            return m_AnimationSpeedScale.getSelection ();
        }
        catch ( Exception e1 )
        {
            log.warn ( "Couldn't get speed scale selection.", e1 );
        }
        return 1;
    }


    // PUBLIC METHODS  

    public void setEnabled ( Boolean p_Enabled )
    {
        m_Enabled = p_Enabled;
        // The flag is always stored, so a slider created or rebuilt later starts in the requested
        // state.
        if ( m_AnimationSpeedScale != null && !m_AnimationSpeedScale.isDisposed () )
            m_AnimationSpeedScale.setEnabled ( m_Enabled );
    }


    public void setSelection ( Integer p_Selection )
    {
        try
        {
            // A slider that is missing or disposed makes this throw; the value is then kept as the
            // start value for the next createControl. A successful call leaves m_StartValue
            // unchanged.
            m_AnimationSpeedScale.setSelection ( p_Selection );
        }
        catch ( Exception e )
        {
            log.warn ( "Couldn't set speed scale selection.", e );
            m_StartValue = p_Selection;
        }
    }

}
