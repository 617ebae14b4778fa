/*
 * Handles the menu command that requests remote featured data for the active section by firing
 * OPEN_REMOTE_DATA_CLICKED through the Events hub with the active section id. It observes the
 * shared WorkbenchManager, and on each notification sets its enabled flag from a per-section
 * preference of the active view; isEnabled only reports that cached flag.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * Requests opening of remote featured data for the active section
 */
public class OpenRemoteFeaturedDataFileCommand extends AbstractHandler
        implements
            IHandler,
            Observer {
    /** Class logger */
    private static final Logger log =
            Logger.getLogger(OpenRemoteFeaturedDataFileCommand.class);

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Reference of the workbench manager */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public OpenRemoteFeaturedDataFileCommand() {
        m_IsEnabled = true;
        m_WorkbenchManager = WorkbenchManager.getInstance();
        // Registration lets update keep the flag in step with the active section; dispose removes
        // it again.
        m_WorkbenchManager.addObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        m_WorkbenchManager.removeObserver(this);
    }

    /**
     * Fires an event to open remote data for the active section
     * 
     * @param event
     *            the <code>ExecutionEvent</code> that triggered this
     *            <code>Command</code>
     * @return Does not return anything
     */
    @Override
    public Object execute(final ExecutionEvent event)
            throws ExecutionException {

        if (Debug.debug()) {
            log.debug("Open remote featured data file menu item activated.");
        }

        // The enabled flag is not consulted here, and the section id is whatever the manager
        // reports as active at the moment of the click.
        Events.firePropertyChange(ModelStateIOViewEvent.class,
                ModelStateIOViewEvent.OPEN_REMOTE_DATA_CLICKED,
                m_WorkbenchManager.getActiveSectionID());

        return null;
    }

    /**
     * Returns this command's last known visibility
     * 
     * @return the last known visibility of this command
     */
    @Override
    public boolean isEnabled() {
        // Returns the value last computed by update, or true if update has not yet run, since
        // nothing is recomputed here.
        return m_IsEnabled;
    }

    /**
     * Called when Observable instances, of which this object is an observer
     * instance, call their notifyObservers methods
     * 
     * @param observable
     *            the <code>Observable</code> whose method called to trigger
     *            this method
     * @param arg
     *            an <code>Object</code> that contains more information about
     *            the state change represented by this method's execution. This
     *            is <b>not</b> used at present.
     */
    @Override
    public void update(final Observable observable, final Object arg) {
        final ICommonViewPart commonView =
                m_WorkbenchManager.getActivePart()
                        .orElse(null);

        // When no common view is active the flag keeps its previous value rather than being turned
        // off.
        if (commonView == null) {
            return;
        }

        // The key is the preference key's string form followed by the section id, so each section
        // has its own setting; for section 3 the key is that string with "3" appended.
        final Boolean prefEnabled = Pref.getStore().getBoolean(
                PrefKey.UI_CHOICE_OPEN_FEATURED_DATA.toString()
                        + commonView.getSectionID());

        // Flips and notifies only when the preference differs from the cached flag, so repeated
        // notifications with an unchanged preference fire nothing.
        if (!prefEnabled.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
