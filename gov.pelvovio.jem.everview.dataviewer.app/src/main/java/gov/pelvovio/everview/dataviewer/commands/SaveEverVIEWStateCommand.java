/*
 * Handles the command that saves an EverVIEW state file by firing SAVE_EVERVIEW_STATE_CLICKED
 * through the Events hub with no section id, so the request is not tied to the active section. Its
 * enabled flag mirrors a single global preference: it is read at construction and re-read whenever
 * the shared WorkbenchManager notifies this observer, while isEnabled only returns the cached
 * value.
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

/**
 * Saves an EverVIEW state file
 */
public class SaveEverVIEWStateCommand extends AbstractHandler
        implements
            IHandler,
            Observer {
    /** Class logger */
    private static final Logger log = Logger.getLogger(SaveEverVIEWStateCommand.class);

    /** Matches the id of IMenuItems from plugin.xml */
    public static final String ID =
            "gov.pelvovio.jem.everview.dataviewer.app.saveeverviewstatecommand";

    /** Matches the enabled state of the view. */
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_SAVE_EVERVIEW_STATE_FILE;

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Global instance of the workbench manager this view is tied to */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public SaveEverVIEWStateCommand() {
        // Seeding from the preference rather than true makes the initial state match the setting
        // before the first notification arrives.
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
     * Creates and fires off an event to save the EverVIEW state
     *
     * @param p_event
     *            the <code>ExecutionEvent</code> that triggered this
     *            <code>Command</code>
     * @return Does not return anything
     */
    @Override
    public Object execute(final ExecutionEvent p_event)
            throws ExecutionException {
        if (Debug.debug()) {
            log.debug(String.format("Save EverVIEW state file menu item activated."));
        }

        // Unlike the section commands, no section id goes with this event.
        Events.firePropertyChange(DataLoadCommandEvent.class,
                DataLoadCommandEvent.SAVE_EVERVIEW_STATE_CLICKED);

        return null;
    }

    /**
     * Returns this command's visibility
     *
     * @return the visibility of this command
     */
    @Override
    public boolean isEnabled() {
        // No recompute here; a preference change shows up only after the next manager
        // notification.
        return m_IsEnabled;
    }

    @Override
    public void update(final Observable p_observable, final Object p_arg) {
        // The active part plays no role here; only the global preference decides.
        final Boolean prefEnabled = ENABLED_PREF.getBoolean();

        // Flips and notifies only on a real change, so unchanged preferences fire nothing.
        if (!prefEnabled.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
