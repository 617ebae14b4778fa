/*
 * Handles the command that toggles the perspective of the active section through
 * WorkbenchManager.togglePerspective. The enabled state needs a global preference, an active
 * common view, and multiple perspectives in use, with the last treated as true when the manager
 * cannot tell. The flag is seeded from the preference, recomputed only when the shared manager
 * notifies this observer, and reported as cached by isEnabled.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * Toggles the perspective of the active section.
 */
public class SingleGlobePerspectiveCommand extends AbstractHandler implements IHandler, Observer {
    /** Class logger */
    private static final Logger log = Logger.getLogger(SingleGlobePerspectiveCommand.class);

    /** Matches the enabled state of the view. */
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CHANGE_PERSPECTIVES;

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Global instance of the workbench manager that is tied to this view. */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public SingleGlobePerspectiveCommand() {
        // Seeded from the preference alone; the active view and multi-perspective checks apply
        // from the first update on.
        m_IsEnabled = ENABLED_PREF.getBoolean();
        m_WorkbenchManager = WorkbenchManager.getInstance();
        m_WorkbenchManager.addObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        m_WorkbenchManager.removeObserver(this);
    }

    /**
     * Called when this <code>Command</code> is activated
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
            log.debug("Singleglobe perspective menu item activated.");
        }

        final ICommonViewPart commonView =
                m_WorkbenchManager.getActivePart()
                        .orElse(null);

        // Without an active common view nothing is toggled; the enabled flag itself is not
        // consulted.
        if (commonView != null) {
            final int id = commonView.getSectionID();
            if (Debug.debug()) {
                log.debug(String.format("For view %s and section ID %s",
                        commonView, id));
            }

            // The active view's section id selects which section's perspective the manager
            // toggles.
            m_WorkbenchManager.togglePerspective(id);
        }

        return null;
    }

    /**
     * Returns this command's visibility
     * 
     * @return the visibility of this command
     */
    @Override
    public boolean isEnabled() {
        // Cached value only; changes show up after the next manager notification.
        return m_IsEnabled;
    }

    /**
     * Updates the state of this command.
     */
    @Override
    public void update(final Observable observable, final Object arg) {
        // Get the active view
        final ICommonViewPart commonView =
                m_WorkbenchManager.getActivePart()
                        .orElse(null);

        // <null> means it's not an active section.
        final Boolean validView = (commonView != null);
        
        // Get whether or not we see use this menu item by default.
        final Boolean prefEnabled = ENABLED_PREF.getBoolean();

        // Only enable the menu item when multi-perspectives are in use, or
        // when that is not known.
        final Boolean enabled = prefEnabled && validView &&
                m_WorkbenchManager.isMultiPerspectiveInUse().orElse(true);

        // Example: preference true, an active view present and isMultiPerspectiveInUse empty give
        // orElse(true), so enabled is true; if the manager reports false, enabled is false even
        // with the preference on. The flag flips and one HandlerEvent fires only when this result
        // differs.
        if (!enabled.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
