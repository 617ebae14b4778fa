/*
 * Menu handler that requests the batch opening of featured data files. execute fires
 * DataLoadCommandEvent.OPEN_BATCH_DATA_CLICKED on the shared Events bus with no section id. The
 * loading itself is left to its listeners. Enablement is tied to the batch-open preference alone:
 * the handler observes the WorkbenchManager singleton and re-reads the preference on each
 * notification, firing a handler-changed event when the cached flag flips. Between notifications,
 * isEnabled may therefore lag a preference change.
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

public class OpenFeaturedDataFilesCommand extends AbstractHandler implements IHandler,
Observer {
    // Attributes
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_OPEN_BATCH_FEATURED_DATA_FILES;

    /**
     * Public command id exposed for other code; this class never reads it.
     */
    public static final String ID = "gov.pelvovio.jem.everview.dataviewer.app.openfeatureddatafilescommand";

    private static final Logger log = Logger.getLogger(OpenFeaturedDataFilesCommand.class);

    /**
     * Holds the preference value read at construction until the first update.
     */
    private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public OpenFeaturedDataFilesCommand() {
        // The manager is observed only to know when to re-check the preference.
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
        // Without removal the singleton would keep this handler and call update after disposal.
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
        // The event carries no section id, so the request applies to no particular globe section.
        if (Debug.debug()) log.debug(String.format("Open featured data files menu item activated."));
        // Fire event
        Events.firePropertyChange(DataLoadCommandEvent.class,
                DataLoadCommandEvent.OPEN_BATCH_DATA_CLICKED);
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
        // Cached preference state from construction or the last update; it is not recomputed here.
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
