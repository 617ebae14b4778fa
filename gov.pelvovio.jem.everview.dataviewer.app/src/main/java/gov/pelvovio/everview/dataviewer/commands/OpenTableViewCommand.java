/*
 * Handles the menu command that asks a section to show, or bring forward, its table view,
 * identified by TableView's base id. Execution follows the globe command: it finds the first
 * IGlobeViewPart in the active part's section and fires VIEW_ACTIVATE on that view with the table
 * base id, so the globe view is the event source for opening the table. The enabled flag follows
 * the validity of the section's first IDataModel, is recomputed on each manager notification and
 * on each isEnabled call, and is forced false when no common view is active.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IViewPart;

/**
 * Opens up a table view for the active section
 */
public class OpenTableViewCommand extends AbstractHandler
        implements
            IHandler,
            Observer {
    /** Class logger */
    private static final Logger log = Logger.getLogger(OpenTableViewCommand.class);

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Local reference of the workbench manager */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public OpenTableViewCommand() {
        m_IsEnabled = true;
        m_WorkbenchManager = WorkbenchManager.getInstance();
        // Subscribes to the shared manager so update recomputes the flag on each notification;
        // dispose unsubscribes.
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
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        if (Debug.debug()) {
            log.debug("Open table view menu item activated.");
        }

        // Find the view that activated this command
        final ICommonViewPart commonView = m_WorkbenchManager.getActivePart()
                .orElse(null);

        // Without an active common view the command does nothing.
        if (commonView != null) {
            // Find the first globe view of the active section
            for (final IViewPart view : m_WorkbenchManager.getViews(commonView.getSectionID())) {

                // The table request is routed through the section's globe view; if the section has
                // no globe view, no event is sent and no table appears.
                if (view instanceof IGlobeViewPart) {

                    if (Debug.debug()) {
                        log.debug(String.format("For view: %s", view.toString()));
                    }

                    final ICommonViewPart sourceView = (ICommonViewPart) view;

                    // Only the id differs from the globe command; the receiving view decides from
                    // this base id which view to show.
                    final String baseID = TableView.getBaseViewID();

                    // Send out an event with the base view id inside, to
                    // either display a new view or bring a previously created
                    // one to the foreground

                    sourceView.firePropertyChange(String.valueOf(DataViewEvent.VIEW_ACTIVATE),
                            baseID);

                    // One activation request per execution, even if the section holds several
                    // globe views.
                    break;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Returns true if the first data model of the active section is valid
     */
    @Override
    public boolean isEnabled() {
        // Recomputing here keeps the answer current; as a side effect it can fire a handler
        // change.
        updateFromActivePart();
        return m_IsEnabled;
    }

    /**
     * Called when Observable instances, of which this object is an observer
     * instance, call their notifyObservers methods
     *
     * @param observable
     *            the <code>Observable</code> whose method called to trigger
     *            this method
     * @param arg
     *            an <code>Object</code> that contains more information about
     *            the state change represented by this method's execution. This
     *            is <b>not</b> used at present.
     */
    @Override
    public void update(final Observable observable, final Object arg) {
        updateFromActivePart();
    }

    /**
     * Updates the state of this comand from the current active part.
     */
    private void updateFromActivePart() {
        // Get the active view
        final ICommonViewPart commonView = m_WorkbenchManager.getActivePart()
                .orElse(null);

        if (commonView != null) {
            // Models that are not IDataModel are skipped, and only the first IDataModel found
            // decides the flag.
            for (final IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

                if (!(m instanceof IDataModel)) {
                    continue;
                }

                final IDataModel model = (IDataModel) m;

                // Example: flag true and the first data model invalid gives canEnable false, so
                // the flag flips to false and one HandlerEvent fires.
                final Boolean canEnable = model.isValid();

                if (!canEnable.equals(m_IsEnabled)) {
                    m_IsEnabled = !m_IsEnabled;
                    fireHandlerChanged(new HandlerEvent(this, true, false));
                }

                // Ends the loop after the first data model; if the section has no IDataModel at
                // all the flag keeps its previous value.
                break;
            }
        } else {
            // No active common view always ends disabled; the event fires only when the flag was
            // still true.
            if (m_IsEnabled) {
                m_IsEnabled = !m_IsEnabled;
                fireHandlerChanged(new HandlerEvent(this, true, false));
            }
        }
    }
}
