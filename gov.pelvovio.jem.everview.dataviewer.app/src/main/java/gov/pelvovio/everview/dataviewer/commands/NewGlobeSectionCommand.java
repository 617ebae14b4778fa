/*
 * Menu handler that asks the WorkbenchManager to add a globe section. It tracks enablement by
 * observing that manager. On every notification, update ANDs the add-section preference with the
 * manager's canAddSection answer and fires a handler-changed event only when the result differs
 * from the cached flag. isEnabled returns that cached flag without recomputing.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

public class NewGlobeSectionCommand extends AbstractHandler implements IHandler, Observer {
    // Attributes
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_ADD_GLOBE_SECTION;

    private static final Logger log = Logger.getLogger(NewGlobeSectionCommand.class);
    /**
     * Starts from the preference only, so the item can appear enabled before the first update,
     * even if the manager could not add a section yet.
     */
    private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public NewGlobeSectionCommand() {
        // Registering here is what makes update run. Each instance must later be disposed so the
        // manager drops it.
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
        if (Debug.debug()) log.debug("New globe section menu item activated.");
        // Adding a section presumably makes the manager notify observers, which in turn
        // re-evaluates canAddSection for this item.
        m_WorkbenchManager.addSection();
        return null;
    }

    /**
     * isEnabled
     * 
     * @see org.eclipse.core.commands.IHandler#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Cached result from update: true only when both the preference and canAddSection are
        // true.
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
        // Calculate enablement
        Boolean enabled = prefEnabled && m_WorkbenchManager.canAddSection();
        // Check state
        if (!enabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
