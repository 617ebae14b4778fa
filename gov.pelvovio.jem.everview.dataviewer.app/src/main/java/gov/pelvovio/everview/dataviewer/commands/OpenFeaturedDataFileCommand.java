/*
 * Asks for a featured data file to be opened into a globe section. It can do so either as a menu
 * command (execute) or as an intro-page action (run). Both paths fire
 * ModelStateIOViewEvent.OPEN_DATA_CLICKED with a section id through the shared Events bus.
 * Enablement follows a per-section preference of the active section and is refreshed on each
 * WorkbenchManager notification. When no part is active, the last state is kept.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenFeaturedDataFileCommand extends AbstractHandler
        implements IHandler, Observer, IIntroAction {
    // Attributes
    private static final Logger log = Logger.getLogger(OpenFeaturedDataFileCommand.class);

    /**
     * Starts true. It only changes once a notification arrives while a globe section is active.
     */
    private Boolean m_IsEnabled = true;
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public OpenFeaturedDataFileCommand() {
        // Registration drives update. dispose must be called to remove this handler from the
        // singleton manager.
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
        // Unlike run, this passes the manager's active section id as is, with no fallback for a
        // negative id.
        if (Debug.debug()) log.debug("Open featured data file menu item activated.");
        // Fire event
        Events.firePropertyChange(ModelStateIOViewEvent.class,
                ModelStateIOViewEvent.OPEN_DATA_CLICKED, m_WorkbenchManager.getActiveSectionID());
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
        // Shows the preference of whichever section was active at the last notification with an
        // active part.
        return m_IsEnabled;
    }

    /**
     * run
     * 
     * @param p_Site
     * @param p_Params
     * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite,
     * java.util.Properties)
     */
    @Override
    public void run(IIntroSite p_Site, Properties p_Params) {
        // Get currently active globe section
        int sectionID = m_WorkbenchManager.getActiveSectionID();
        // Ensure a globe section is active
        if (sectionID < 0) {
            // Get list of globe sections in use
            List<Boolean> globeSectionsInUse = m_WorkbenchManager.getSectionsInUse();
            // Index of the current globe section
            int i = 0;
            // With no active section, picks the lowest index whose in-use flag is true. For
            // example, [false, true, false] gives section 1. If every flag is false or the list is
            // empty, the id stays negative and a new section is added; the event then uses id 0.
            // The intro path therefore always fires with a non-negative id.
            for (Boolean b : globeSectionsInUse) {
                // Check state
                if (b) {
                    // Assign id
                    sectionID = i;
                    // Break out of the loop
                    break;
                }
                // Advance index
                i++;
            }
            // Make sure we have something selected
            if (sectionID < 0) {
                // Make a globe section
                m_WorkbenchManager.addSection();
                // Just assume the new one is active for the time being
                sectionID = 0;
            }
        }
        // Fire event
        Events.firePropertyChange(ModelStateIOViewEvent.class,
                ModelStateIOViewEvent.OPEN_DATA_CLICKED, sectionID);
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
                .getBoolean(PrefKey.UI_CHOICE_OPEN_FEATURED_DATA.toString() + commonView.getSectionID());
        // Check state
        if (!prefEnabled.equals(m_IsEnabled)) {
            // Update state
            m_IsEnabled = !m_IsEnabled;
            // Notify observers
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
