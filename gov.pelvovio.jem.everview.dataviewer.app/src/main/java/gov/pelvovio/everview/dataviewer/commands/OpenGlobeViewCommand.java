/*
 * Handles the menu command that asks a section's globe view to show, or bring forward, the view
 * whose base id comes from GlobeView. The handler registers with the shared WorkbenchManager on
 * construction and unregisters in dispose, so each manager notification, and each call to
 * isEnabled, re-reads the active part and recomputes the enabled flag. Execution takes the active
 * part's section, finds the first IGlobeViewPart in it, and fires a VIEW_ACTIVATE property change
 * on that view carrying the base id. Nothing happens when there is no active common view or when
 * the section has no globe view.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;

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
 * Opens up a specialty globe view based on the type of source file
 */
public class OpenGlobeViewCommand extends AbstractHandler
        implements
            IHandler,
            Observer {
    /** Class logger */
    private static final Logger log =
            Logger.getLogger(OpenGlobeViewCommand.class);

    /** Used to determine if this <code>Command</code> is valid **/
    private Boolean m_IsEnabled;

    /** Local reference of the workbench manager */
    private final WorkbenchManager m_WorkbenchManager;

    /**
     * Constructor
     */
    public OpenGlobeViewCommand() {
        // Starts enabled; the first recompute that finds no active view flips it to false and
        // notifies listeners.
        m_IsEnabled = true;
        m_WorkbenchManager = WorkbenchManager.getInstance();
        // Registering here is what makes update run on each manager notification; dispose must
        // undo it or the manager keeps calling a disposed handler.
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
            log.debug("Open globe view menu item activated.");
        }

        // Find the view that activated this command
        final ICommonViewPart commonView =
                m_WorkbenchManager.getActivePart()
                        .orElse(null);

        // With no active common view the command does nothing and returns null, the same result as
        // the success path.
        if (commonView != null) {
            // Find the first globe view of the active section
            for (final IViewPart view : m_WorkbenchManager
                    .getViews(commonView.getSectionID())) {

                // Only the first globe view, in the order getViews returns them, receives the
                // event; if the section has none, no event is sent.
                if (view instanceof IGlobeViewPart) {

                    if (Debug.debug()) {
                        log.debug(
                                String.format("For view: %s", view.toString()));
                    }

                    final ICommonViewPart sourceView = (ICommonViewPart) view;

                    final String baseID =
                            GlobeView.getBaseViewID();

                    // Send out an event with the base view id inside, to
                    // either display a new view or bring a previously created
                    // one to the foreground

                    sourceView.firePropertyChange(
                            String.valueOf(DataViewEvent.VIEW_ACTIVATE), baseID);

                    // Stops after one match, so a section with several globe views gets a single
                    // activation request.
                    break;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Returns true if there is an active section view
     */
    @Override
    public boolean isEnabled() {
        // Recomputes on every query instead of trusting the cached flag, so the answer reflects
        // the current active part even between manager notifications; the recompute may itself
        // fire a handler change.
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
        final ICommonViewPart commonView =
                m_WorkbenchManager.getActivePart()
                        .orElse(null);

        // <null> means it's not an active section.
        final Boolean validView = (commonView != null);

        // Boolean.equals compares values, and the flag is flipped only on a real change so
        // listeners are not notified again and again. Example: flag true and no active view gives
        // validView false, the values differ, the flag becomes false and one event fires; a second
        // call finds them equal and does nothing.
        if (!validView.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            // The HandlerEvent arguments mark the enabled state as changed and the handled state
            // as unchanged.
            fireHandlerChanged(new HandlerEvent(this, true, false));
        }
    }
}
