/*
 * Gives a per-view toolbar action two preference-driven switches, one for whether it can be
 * enabled and one for whether it is shown. Subclasses supply the two preference keys. Each key is
 * turned into a section-specific preference name once, at construction. The action observes
 * WorkbenchManager, and a PREFERENCE_CHANGED event for either key makes it read the preference
 * store again. The enabled state it applies is always the caller's last requested value ANDed with
 * the preference. Show and hide requests go to an ActionVisibility bound to the view's toolbar and
 * run on the UI thread.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;

/**
 * Menu item that reacts to preference changes via an Observer
 * in WorkbenchManager. Verifies whether action is enabled and
 * removes or restores itself from toolbar depending on user
 * preference from settings dialog.
 */
abstract class AbstractGlobeSectionAction extends Action implements Observer
{

    // PRIVATE VARIABLES

    // Logger
    protected final Logger log = Logger.getLogger ( this.getClass () );
    // Holds indication whether the action in this menu is enabled.
    private boolean m_EnabledDesired;
    // Store preference associated with action
    private final String m_EnabledPreference;
    // Store preference key for enabling action
    private final PrefKey m_EnabledPrefKey;
    // Indication whether the action item is visible in the toolbar
    private boolean m_IsVisible;
    // Part to interact with
    private final ICommonViewPart m_View;
    // Keeps track of visibility changes and replacement while switching tabs
    private final ActionVisibility m_VisibilityManager;
    // Preference name for the toggling the visibility of the menu item. 
    private final String m_VisiblePreference;
    // Preference key for hiding or showing the menu item.
    private final PrefKey m_VisiblePrefKey;
    // Managing workbench
    private final WorkbenchManager m_WorkbenchManager;

    // CONSTRUCTOR

    /**
     * Construct a new action.
     * 
     * @param p_View
     *            We need the current view to interact with its globe sections. This cannot be null!
     * @param p_Text
     *            The action text as shown in the toolbar.
     * @param p_Style
     *            The action's style - toggle, check, radio button (from {@link org.eclipse.jface.action.IAction}).
     * @param p_Image
     *            The action image to display; cannot be null!
     */
    AbstractGlobeSectionAction ( ICommonViewPart p_View, String p_Text, int p_Style,
            ImageDescriptor p_Image )
    {
        super( p_Text, p_Style );
        // Validated first so that a null image fails before any listener is registered.
        this.setImageDescriptor ( Preconditions.checkNotNull ( p_Image, "%s %s",
                "Image", "argument cannot be null." ) );
        // Must be assigned before getSectionPreference runs below, because that method reads the
        // section ID through getView.
        m_View = Preconditions.checkNotNull ( p_View, "%s %s", "View", "argument cannot be null." );
        m_IsVisible = true;
        m_VisibilityManager = ActionVisibility.create ( this, p_View );
        m_WorkbenchManager = WorkbenchManager.getInstance ();
        // From here on this action hears every WorkbenchManager notification; update filters them
        // by type and key.
        this.getWorkbenchManager ().addObserver ( this );
        // Both key getters are called from this constructor before any subclass constructor body
        // runs, so an implementation must not rely on subclass fields; the shown subclass returns
        // constants.
        m_EnabledPrefKey = getEnabledPrefKey ();
        // A null enabled key gives a null preference name, and setEnabled then treats the action
        // as always allowed.
        m_EnabledPreference = getSectionPreference ( m_EnabledPrefKey );
        m_VisiblePrefKey = getVisiblePrefKey ();
        m_VisiblePreference = getSectionPreference ( m_VisiblePrefKey );
    }


    // PROTECTED ABSTRACT METHODS

    /**
     * Return the enabled part of the preference key.
     * 
     * @return The first part of the preference key which holds the enabled setting; this can be null
     *         and then the action will be thought of as enabled.
     */
    protected abstract PrefKey getEnabledPrefKey ();


    // PRIVATE METHODS    

    private String getSectionPreference ( PrefKey p_Key )
    {
        // The preference name is the key's string with the section ID appended, so each globe
        // section keeps its own setting; with section ID 3 the name ends in "3".
        if ( p_Key == null )
            return null;
        else
            return p_Key.toString () + getView ().getSectionID ();
    }


    /**
     * Return the view to interact with.
     * 
     * @return See above.
     */
    protected ICommonViewPart getView ()
    {
        return m_View;
    }


    // PROTECTED ABSTRACT METHODS    

    /**
     * Return the visible part of the preference key.
     * 
     * @return The first part of the preference key which holds the visible setting; this should not be
     *         null ever.
     */
    protected abstract PrefKey getVisiblePrefKey ();


    protected WorkbenchManager getWorkbenchManager ()
    {
        return m_WorkbenchManager;
    }


    // PROTECTED METHODS    

    /**
     * Return the desired or previously assigned enabled value. We are saving that because to determine
     * the enabled value, we also need to take into account the preference.
     * 
     * @return See above.
     */
    protected boolean isEnabledDesired ()
    {
        return m_EnabledDesired;
    }


    /**
     * Set whether and how this action can be activated - this does not solely depend on the desired
     * behavior passed in this method; the preference is taken into account, too.
     * 
     * @param p_Enabled
     *            The desired enabled behavior.
     */
    @Override
    public void setEnabled ( boolean p_Enabled )
    {
        setEnabledDesired ( p_Enabled );
        // Example: setEnabled(true) with the preference false gives canEnable false, so the widget
        // is disabled but the true request is kept for later.
        boolean canEnable = m_EnabledPrefKey == null ? true : Pref.getStore ()
                .getBoolean ( m_EnabledPreference );
        super.setEnabled ( canEnable && p_Enabled );
    }


    /**
     * Set the desired or previously assigned enabled value. We are saving that because to determine the
     * enabled value, we also need to take into account the preference.
     * 
     * @param p_EnabledDesired
     *            See above.
     */
    protected void setEnabledDesired ( boolean p_EnabledDesired )
    {
        m_EnabledDesired = p_EnabledDesired;
    }


    // PUBLIC METHODS

    @Override
    public String toString ()
    {
        return MoreObjects.toStringHelper ( this )
                .add ( "view", getView () )
                .toString ();
    }


    @Override
    public void update ( Observable p_Observable, Object p_Arg )
    {
        // Make sure we know what we're doing
        if ( p_Arg == null || !( p_Arg instanceof WorkbenchManagerEvent ) )
        {
            // Non-event notifications, including null, are ignored.
            return;
        }

        // Get our argument in the right form
        WorkbenchManagerEvent event = ( WorkbenchManagerEvent ) p_Arg;

        // Make sure this is indeed a preference changed event
        if ( event.getType () != WorkbenchManagerEvent.WorkbenchManagerEventType.PREFERENCE_CHANGED )
        {
            return;
        }

        // Handle enabled changed        
        if ( m_EnabledPrefKey == event.getPrefKey () )
        {
            // Now check the enablement of this menu item            
            boolean canEnable = Pref.getStore ().getBoolean ( m_EnabledPreference );
            try
            {
                // Combines the new preference with the last requested value: if the request was
                // false, turning the preference on still leaves the action disabled.
                super.setEnabled ( canEnable && isEnabledDesired () );
            }
            catch ( NullPointerException e )
            {
                // A NullPointerException can be thrown in setEnabled.
                log.warn ( "Couldn't set enabled for " + this, e );
            }
        }
        else if ( m_VisiblePrefKey == event.getPrefKey () )
        {
            // Actually show or hide!
            boolean isVisible = Pref.getStore ().getBoolean ( m_VisiblePreference );
            // Nothing is done if the stored visibility already matches, which avoids toolbar
            // rebuilds for repeated events.
            if ( m_IsVisible == isVisible )
                return;

            m_IsVisible = isVisible;
            // syncExec runs the toolbar change on the display thread and blocks until it finishes,
            // because the preference event may arrive on another thread.
            PlatformUI.getWorkbench ().getDisplay ().syncExec ( new Runnable ()
            {
                @Override
                public void run ()
                {
                    // Reads the field rather than the local, which holds the same value since it
                    // was assigned just before the call.
                    m_VisibilityManager.setVisible ( m_IsVisible );
                }
            } );
        }
    }

}
