/*
 * Menu handler that asks for a globe state file to be loaded into the active globe section.
 * execute fires ModelStateIOViewEvent.OPEN_GLOBE_STATE_CLICKED on the shared Events bus with the
 * manager's active section id. Enablement comes from a per-section preference: the key is the
 * open-state-file key text followed by the active section id. update reads this after each
 * WorkbenchManager notification. With no active part, update returns early and the previous state
 * stays.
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

public class OpenGlobeStateFileCommand extends AbstractHandler implements IHandler, Observer {
    // Attributes
    private static final Logger log = Logger.getLogger(OpenGlobeStateFileCommand.class);

    /**
     * Starts true regardless of any preference. Only an update with an active section can change
     * it.
     */
    private Boolean m_IsEnabled = true;
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public OpenGlobeStateFileCommand() {
        // Ties this handler's enablement to manager notifications until dispose runs.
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
        // Stops the shared manager from notifying this handler once the framework disposes it.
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
        // The section id is read at execution time, so the state file goes to whichever section is
        // active when the item is clicked.
        if (Debug.debug()) log.debug("Open globe state file menu item activated.");
        // Fire event
        Events.firePropertyChange(ModelStateIOViewEvent.class,
                ModelStateIOViewEvent.OPEN_GLOBE_STATE_CLICKED,
                m_WorkbenchManager.getActiveSectionID());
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
        // Preference value of the section that was active at the last qualifying update. For
        // example, with section 2 active, the key is the preference key text followed by "2".
        return m_IsEnabled;
    }

    /**
     * update
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable p_Observable, Object p_Arg) {
        // Get the active globe section
        ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
        // Ensure we have an active globe section
        if (commonView == null) { return; }
        // Get preference
        Boolean prefEnabled = Pref.getStore()
                .getBoolean(PrefKey.UI_CHOICE_OPEN_STATE_FILE.toString() + commonView.getSectionID());
        // Check state
        if (!prefEnabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
