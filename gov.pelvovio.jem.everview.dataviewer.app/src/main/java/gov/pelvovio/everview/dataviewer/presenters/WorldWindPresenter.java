/*
 * Connects a globe model with its view part. On construction it has the model build its layers on
 * the view's window, posting a fatal message event if that fails, then schedules a background job
 * that only logs a warning when the Blue Marble server is unreachable. Input smoothing follows the
 * globe smoothing preference, both at startup and on each later change. Property changes from data
 * view parts or data info views are mapped to DataViewEvent constants, and only FOCUS_DATASET
 * acts, by handing its focus type to the model on the UI thread.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import gov.nasa.worldwind.awt.ViewInputHandler;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.beans.PropertyChangeEvent;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class WorldWindPresenter extends AbstractEverVIEWPresenter<IWorldWindModel, IGlobeViewPart> {

    public WorldWindPresenter(IWorldWindModel p_Model, IGlobeViewPart p_View) throws Exception {
        super(p_Model, p_View);

        try {
            // A failure here is logged and reported as a fatal message event rather than rethrown,
            // so the constructor goes on with the rest of its setup.
            m_Model.initializeLayers(m_View.getWorldWindow());
        } catch (Exception ex) {
            String message = "Unable to initialize world wind globe.";
            log.error(message, ex);
            Events.firePropertyChange(
                MessageEvent.class,
                MessageEvent.FATAL,
                "World Wind Initialization Failed: " + message + " " + ex.getMessage()
            );
        }

        // Blue marble availability check
        Job blueMarbleCheck = new Job("Blue Marble Service Check") {
            @Override
            protected IStatus run(IProgressMonitor p_monitor) {
                // Running in a job keeps a slow server check off the constructor's thread. An
                // unavailable server only logs a warning and the job still returns OK, so the user
                // is never shown an error.
                if (m_Model.isBlueMarbleServerAvailable() == false) {
                    log.warn("Cannot access Blue Marble server."
                        + "Server unavailable: " + m_Model.getBlueMarbleServerURL()
                    );
                }
                return Status.OK_STATUS;
            }
        };
        // BUILD priority runs the job after interactive and short jobs, and the system flag keeps
        // it out of progress views.
        blueMarbleCheck.setPriority(Job.BUILD);
        blueMarbleCheck.setSystem(true);
        blueMarbleCheck.schedule();

        ViewInputHandler viewInputHandler = m_Model.getView().getViewInputHandler();
        // The preference is read once here. Later changes reach the handler through
        // handlePreferenceChange.
        viewInputHandler.setEnableSmoothing(Pref.GLOBE_VIEW_ENABLE_SMOOTHING.getBoolean());

        m_View.setStatusBarVisible(true);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void handlePreferenceChange(
        PrefKey p_Key,
        Object p_OldValue,
        Object p_NewValue
    ) {
        // Base handling runs first for every key. The switch below then adds only the
        // globe-specific reaction.
        super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

        switch (p_Key) {
            case GLOBE_VIEW_ENABLE_SMOOTHING:
                m_Model.getView().getViewInputHandler().setEnableSmoothing(
                    Pref.GLOBE_VIEW_ENABLE_SMOOTHING.getBoolean()
                );
                break;
            default: break;
        }
    }

    /**
     * Focus requests may arrive on any thread. asyncExec queues the model call on the display
     * thread and returns at once, so the focus happens after propertyChange has returned.
     */
    private void handleViewFocusOnDataset(final FocusType p_FocusType) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                m_Model.focusOnData(p_FocusType);
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event) {
        Object source = p_Event.getSource();
        // Events from any other source are ignored, even when their property name matches a
        // DataViewEvent.
        if (!(source instanceof IDataViewPart) && !(source instanceof IDataInfoView)) return;

        DataViewEvent event = null;
        try {
            // valueOf throws for names that are not DataViewEvent constants. Those names are
            // logged at debug level only and leave event null, which ends handling below.
            event = DataViewEvent.valueOf(p_Event.getPropertyName());
        } catch (IllegalArgumentException e) {
            Objects.requireNonNull(e);
            if (Debug.debug()) log.debug(
                String.format(
                    "%s is not a handled property.",
                    p_Event.getPropertyName()
                )
            );
        }

        if (event == null) return;

        switch (event) {
            case FOCUS_DATASET:
                // Class.cast throws ClassCastException if the new value is not a FocusType. A null
                // value passes through unchanged.
                final FocusType focusType = FocusType.class.cast(p_Event.getNewValue());
                handleViewFocusOnDataset(focusType);
                break;
            // These events are recognized but need no action from this presenter, so they avoid
            // the warning in the default branch.
            case ANIMATION_MODE_ENABLED:
            case DATE_INDEX:
            case DATE_SYNC_CHANNEL:
            case VIEW_SYNC_CHANNEL:
            case IDENTIFY_OBJECTS_SELECTION:
            case IDENTIFY_MODE_ENABLED:
            case IDENTIFY_OBJECTS_SET:
            case IDENTIFY_OBJECT_COORDS_ADDED:
            case IDENTIFY_OBJECT_RENAMED:
            case IDENTIFY_OBJECT_TYPE_SELECTED:
            case IDENTIFY_OBJECTS_FOCUSED:
            case IDENTIFY_OBJECTS_REMOVED:
            case OPEN_IDENTIFY_OBJECT_FILE:
            case SAVE_IDENTIFY_OBJECT_FILE:
            case VIEW_ACTIVATE:
            case SECTION_CLOSE:
                break;
            default:
                // Reached only for constants not listed above.
                log.warn(String.format("Unhandled event type: %s", event));
                break;
        }
    }

}
