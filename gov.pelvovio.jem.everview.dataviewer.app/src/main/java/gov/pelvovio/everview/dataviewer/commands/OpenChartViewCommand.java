/*
 * Menu handler that asks the active globe section to open its chart view. It is enabled only while
 * that section's first data model reports valid data. Enablement is recomputed in
 * updateFromActivePart, which runs both on every WorkbenchManager notification and on every
 * isEnabled query. That method may therefore fire a handler-changed event while the framework is
 * asking for the state. execute finds the first globe view of the active section and sends it a
 * view-activate property change carrying the chart view's base id.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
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

public class OpenChartViewCommand extends AbstractHandler implements IHandler, Observer {
    // Attributes
    private static final Logger log = Logger.getLogger(OpenChartViewCommand.class);
    /**
     * Starts true with no preference involved; the first isEnabled call or notification corrects
     * it.
     */
    private Boolean m_IsEnabled = true;
    private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

    // Methods
    public OpenChartViewCommand() {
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
        // Removes this handler from the shared manager, which otherwise keeps calling update on
        // it.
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
        // Does nothing when no part is active or the section has no IGlobeViewPart. Only the first
        // globe view found receives the event, because the loop returns right after firing it.
        if (Debug.debug()) log.debug("Open chart view menu item activated.");
        // Get the active globe section
        ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
        // Ensure we have an active globe
        if (commonView == null) { return null; }
        // Loop the associated views
        for (IViewPart view : m_WorkbenchManager.getViews(commonView.getSectionID())) {
            // Filter on globe view
            if (view instanceof IGlobeViewPart) {
                // Debug message
                if (Debug.debug()) log.debug(String.format("For view: %s", view));
                // Cast to common view
                commonView = (ICommonViewPart) view;
                // Send event to open view
                commonView.firePropertyChange(String.valueOf(DataViewEvent.VIEW_ACTIVATE),
                        ChartView.getBaseViewID());
                // Return
                return null;
            }
        }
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
        // Update state
        updateFromActivePart();
        // Return
        return m_IsEnabled;
    }

    /**
     * update
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable p_Observable, Object p_Arg) {
        // Update state
        updateFromActivePart();
    }

    /**
     * Only the first IDataModel among the active section's models decides the state, through
     * isValid; later models are never checked. If a part is active but has no data model, the flag
     * is forced to false. If no part is active, the flag is forced to false. For
     * example, the models [other, invalid data, valid data] give disabled. An event is fired only
     * when the flag actually changes, so repeated isEnabled calls stay quiet.
     */
    private void updateFromActivePart() {
        // Assume the feature should not be enabled for now
        Boolean enabled = false;
        // Get the active globe section
        ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
        // Ensure we have an active globe
        if (commonView != null) {
            // Loop the models of the active globe section
            for (IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {
                // Filter for data models
                if (m instanceof IDataModel) {
                    // Cast to data model
                    IDataModel d = (IDataModel) m;
                    // Update with data availability
                    enabled = d.isValid();
                    // Check state
                    if (!enabled.equals(m_IsEnabled)) {
                        // Update state
                        m_IsEnabled = !m_IsEnabled;
                        // Notify observers
                        fireHandlerChanged(new HandlerEvent(this, true, false));
                    }
                    // Return
                    return;
                }
            }
            // No data model, so disable
            if (m_IsEnabled) {
                // Update state
                m_IsEnabled = false;
                // Notify observers
                fireHandlerChanged(new HandlerEvent(this, true, false));
            }
        } else {
            // Disable
            if (m_IsEnabled) {
                // Update state
                m_IsEnabled = false;
                // Notify observers
                fireHandlerChanged(new HandlerEvent(this, true, false));
            }
            // Return
            return;
        }
    }
}
