/*
 * Menu handler that switches to the first multi-globe perspective, the entry at index 0 of the
 * manager's multi-perspective list. It observes the WorkbenchManager singleton from construction
 * until dispose. On each notification, update combines three inputs: the change-perspectives
 * preference, whether any section is open on page 0, and whether that perspective is already
 * active. When the result differs from the cached flag, update toggles the flag and fires a
 * handler-changed event so the menu refreshes its enablement.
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

public class MultiGlobePerspectiveCommand extends AbstractHandler implements IHandler,
Observer {
    // Attributes
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CHANGE_PERSPECTIVES;

    private static final Logger log = Logger.getLogger(MultiGlobePerspectiveCommand.class);

    /**
     * Selects the first entry in the manager's perspective list and section map. It must match the
     * page whose sections are checked in update.
     */
    public static final Integer PAGE_INDEX = 0;

    /**
     * Holds only the preference at construction; the section and perspective checks apply from the
     * first update onward.
     */
    private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public MultiGlobePerspectiveCommand() {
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
        // Runs after the superclass cleanup; without it the manager would keep notifying this
        // handler.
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
        // The target is looked up from the manager on every call rather than cached, so the
        // current list entry at PAGE_INDEX is always used.
        if (Debug.debug()) log.debug("Multiglobe perspective 1 menu item activated.");
        // Change the active perspective
        m_WorkbenchManager.changePerspective(m_WorkbenchManager.getMultiPerspectives().get(
                PAGE_INDEX));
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
        // Returns the value last computed by update; no state is read here.
        return m_IsEnabled;
    }

    /**
     * update
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable p_Observable, Object p_Arg) {
        // Get state
        Boolean sectionOpenOnPage =
                m_WorkbenchManager.getSectionIDsForMultiPerspective(PAGE_INDEX).containsValue(true);
        // Get state
        Boolean isMultiGlobe1 = m_WorkbenchManager.getMultiPerspectives().get(PAGE_INDEX)
                .equalsIgnoreCase(
                        m_WorkbenchManager.getWorkbenchWindow().getActivePage().getPerspective()
                                .getId());
        // Get preference
        Boolean prefEnabled = ENABLED_PREF.getBoolean();
        // Calculate enablement
        Boolean enabled = prefEnabled && sectionOpenOnPage && !isMultiGlobe1;
        // Check state
        if (!enabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
