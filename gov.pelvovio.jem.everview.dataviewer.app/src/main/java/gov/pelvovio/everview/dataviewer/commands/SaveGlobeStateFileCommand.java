/*
 * Handles the command that saves the globe state of the active section by firing
 * SAVE_GLOBE_STATE_CLICKED with the active section id through the Events hub. The enabled flag
 * requires an active common view whose section's first IDataModel is valid and whose per-section
 * save-state preference is set. It is recomputed on each manager notification and on every
 * isEnabled call, and a handler change fires only when it flips.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * Saves an EverView globe state file
 */
public class SaveGlobeStateFileCommand extends AbstractHandler
        implements
            IHandler,
            Observer {
    /** Class logger */
    private static final Logger log = Logger.getLogger(SaveGlobeStateFileCommand.class);

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Global instance of the workbench manager this view is tied to */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public SaveGlobeStateFileCommand() {
        m_IsEnabled = true;
        m_WorkbenchManager = WorkbenchManager.getInstance();
        // Subscribes so update recomputes the flag on each manager notification; dispose
        // unsubscribes.
        m_WorkbenchManager.addObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        m_WorkbenchManager.removeObserver(this);
    }

    /**
     * Creates and fires off an event to save the globe state of the active
     * section
     *
     * @param p_Event
     *            the <code>ExecutionEvent</code> that triggered this
     *            <code>Command</code>
     * @return Does not return anything
     */
    @Override
    public Object execute(final ExecutionEvent p_Event) throws ExecutionException {
        if (Debug.debug()) {
            log.debug("Save globe state file menu item activated.");
        }

        // The flag is not checked here; the section id is taken from the manager at click time.
        Events.firePropertyChange(ModelStateIOViewEvent.class,
                ModelStateIOViewEvent.SAVE_GLOBE_STATE_CLICKED, m_WorkbenchManager.getActiveSectionID());

        return null;
    }

    /**
     * Returns this command's visibility
     *
     * @return the visibility of this command
     */
    @Override
    public boolean isEnabled() {
        // Recomputing here keeps the answer current and can fire a handler change as a side
        // effect.
        updateFromActivePart();

        return m_IsEnabled;
    }

    @Override
    public void update(final Observable observable, final Object arg) {
        updateFromActivePart();
    }

    /**
     * Updates the state based on the preference and the status of the first
     * data model of the active section.
     */
    private void updateFromActivePart() {
        // Get the active view
        final ICommonViewPart commonView = m_WorkbenchManager.getActivePart()
                .orElse(null);

        if (commonView != null) {
            for (final IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

                // Models that are not IDataModel are skipped; only the first IDataModel counts.
                if (!(m instanceof IDataModel)) {
                    continue;
                }

                final IDataModel model = (IDataModel) m;

                // The && short-circuits, so the preference is not read for an invalid model. The
                // key uses the model's own section id: section 2 gives the key string followed by
                // "2". Example: a valid model with that preference false gives canEnable false.
                final Boolean canEnable = model.isValid() && Pref.getStore()
                        .getBoolean(PrefKey.UI_CHOICE_SAVE_STATE_FILE.toString()
                                + model.getSectionID());

                if (!canEnable.equals(m_IsEnabled)) {
                    m_IsEnabled = !m_IsEnabled;
                    fireHandlerChanged(new HandlerEvent(this, true, false));
                }

                // Ends after the first data model; when the section has none the flag is left
                // unchanged.
                break;
            }
        } else {
            // No active common view always ends disabled, firing an event only if the flag was
            // true.
            if (m_IsEnabled) {
                m_IsEnabled = !m_IsEnabled;
                fireHandlerChanged(new HandlerEvent(this, true, false));
            }
        }
    }
}
