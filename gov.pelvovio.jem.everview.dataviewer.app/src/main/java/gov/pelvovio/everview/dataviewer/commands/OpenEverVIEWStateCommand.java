/*
 * Menu handler that requests opening an EverVIEW state file. It does not target any globe section.
 * execute fires a global DataLoadCommandEvent through the shared Events bus, and handling is left
 * to whoever listens for that event. Enablement just mirrors the open-state-file preference: the
 * handler observes the WorkbenchManager and re-reads the preference on every notification,
 * toggling its cached flag when it differs. A preference change therefore takes effect only after
 * the next manager notification.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoadCommandEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

public class OpenEverVIEWStateCommand extends AbstractHandler implements IHandler, Observer {
    // Attributes
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_OPEN_EVERVIEW_STATE_FILE;
    /**
     * Public command id string for this handler; nothing in this class reads it.
     */
    public static final String ID = "gov.pelvovio.jem.everview.dataviewer.app.openeverviewstatecommand";
    private static final Logger log = Logger.getLogger(OpenEverVIEWStateCommand.class);

    /**
     * Copy of the preference at construction. update keeps it equal to the preference after each
     * manager notification.
     */
    private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public OpenEverVIEWStateCommand() {
        // Observes the manager only as a trigger to re-read the preference; the manager's own
        // state is not consulted.
        m_WorkbenchManager.addObserver(this);
    }

    /**
     * dispose
     * 
     * @see org.eclipse.core.commands.IHandler#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        // Ends the notifications so a disposed handler is no longer toggled or asked to fire
        // events.
        m_WorkbenchManager.removeObserver(this);
    }

    /**
     * execute
     * 
     * @see
     * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent p_Event) throws ExecutionException {
        // Debug message
        if (Debug.debug())
            log.debug(String.format("Open EverVIEW state file menu item activated."));
        // Fire event
        Events.firePropertyChange(DataLoadCommandEvent.class,
                DataLoadCommandEvent.OPEN_EVERVIEW_STATE_CLICKED);
        // Return
        return null;
    }

    /**
     * isEnabled
     * 
     * @see org.eclipse.core.commands.IHandler#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Reflects the preference as of the last manager notification, not necessarily its current
        // value.
        return m_IsEnabled;
    }

    /**
     * update
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable p_Observable, Object p_Arg) {
        // Get preference
        Boolean prefEnabled = ENABLED_PREF.getBoolean();
        // Check state
        if (!prefEnabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
