/*
 * Switches the workbench to the second multi-globe perspective and keeps the menu item's enabled
 * state in step with the workbench. The constructor registers this handler with the shared
 * WorkbenchManager, so each manager notification runs update. update recomputes the flag and fires
 * a handler-changed event only when the value flips. isEnabled returns the cached flag, and
 * dispose must run to stop the notifications.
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

public class MultiGlobePerspective2Command extends AbstractHandler implements IHandler,
Observer {
    // Attributes
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CHANGE_PERSPECTIVES;

    private static final Logger log = Logger.getLogger(MultiGlobePerspective2Command.class);

    /**
     * Index used for two things: the manager's multi-perspective id list and its per-page section
     * map. The value 1 picks the second entry; the sibling handler uses 0.
     */
    public static final Integer PAGE_INDEX = 1;

    /**
     * Seeded from the preference alone, so until the first notification the item is enabled
     * whenever the preference allows it, even with no section open on that page.
     */
    private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public MultiGlobePerspective2Command() {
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
        // Unregistering stops the shared manager from calling update on a disposed handler and
        // from keeping it reachable.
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
        if (Debug.debug()) log.debug("Multiglobe perspective 2 menu item activated.");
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
        // The cached value is true only when the preference is on, some section on page 1 maps to
        // true, and the active page's perspective id differs from the page-1 id ignoring case. For
        // example, while that perspective is already showing, the item is greyed out.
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
        Boolean isMultiGlobe2 = m_WorkbenchManager.getMultiPerspectives().get(PAGE_INDEX)
                .equalsIgnoreCase(
                        m_WorkbenchManager.getWorkbenchWindow().getActivePage().getPerspective()
                                .getId());
        // Get preference
        Boolean prefEnabled = ENABLED_PREF.getBoolean();
        // Calculate enablement
        Boolean enabled = prefEnabled && sectionOpenOnPage && !isMultiGlobe2;
        // Check state
        if (!enabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
