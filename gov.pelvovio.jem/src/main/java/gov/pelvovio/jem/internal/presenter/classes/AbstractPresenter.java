package gov.pelvovio.jem.internal.presenter.classes;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class of presenters. The model and the view are created by the given callables, and the
 * presenter listens to both until it is disposed. The last directory chosen in any file prompt is
 * shared by all presenters, so the next prompt can start there.
 *
 * @param <MType> the model type
 * @param <VType> the view type
 */
public abstract class AbstractPresenter<MType extends IModel, VType extends IView>
        implements IPresenter<MType, VType> {

    private static volatile String s_LastFilterPath = System.getProperty("user.home");

    /**
     * The directory of the last file chosen in a file prompt; the user's home directory until one
     * is set.
     */
    public static String getLastFilterPath() {
        return s_LastFilterPath;
    }

    /**
     * Remembers a file prompt's choice. A file path is reduced to its directory; null is ignored.
     */
    public static void setLastFilterPath(String p_FilePath) {
        if (p_FilePath == null || p_FilePath.isEmpty()) {
            return;
        }
        File file = new File(p_FilePath);
        if (!file.isDirectory() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        s_LastFilterPath = file.getPath();
    }

    /**
     * Starts a task on the monitor, if there is one (see Logging.beginTask).
     */
    protected static void beginTask(IProgressMonitor p_Monitor, String p_Name, int p_TotalWork) {
        Logging.beginTask(p_Monitor, p_Name, p_TotalWork);
    }

    /**
     * Shows a sub task on the monitor, if there is one (see Logging.subTask).
     */
    protected static void subTask(IProgressMonitor p_Monitor, String p_Name) {
        Logging.subTask(p_Monitor, p_Name);
    }

    /**
     * A job, not yet scheduled, that runs the function with its monitor and returns the function's
     * status. The job belongs to the given family (compared with equals), so callers can wait for or
     * cancel all jobs of the family; a null family joins none.
     */
    protected static Job getJob(final Function<IProgressMonitor, IStatus> p_Function, String p_Name,
            final Object p_Family) {
        checkNotNull(p_Function, "Function cannot be null.");
        return new Job(Strings.nullToEmpty(p_Name)) {
            @Override
            public boolean belongsTo(Object p_JobFamily) {
                return p_Family != null && p_Family.equals(p_JobFamily);
            }

            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                IStatus status = p_Function.apply(p_Monitor);
                return status != null ? status : Status.OK_STATUS;
            }
        };
    }

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    protected final MType m_Model;
    protected final VType m_View;

    private volatile boolean m_Disposed;

    /**
     * Creates the model, then the view, and starts listening to both.
     *
     * @throws Exception when a callable fails or returns null
     */
    protected AbstractPresenter(Callable<MType> p_ModelCallable, Callable<VType> p_ViewCallable)
            throws Exception {
        checkNotNull(p_ModelCallable, "Model callable cannot be null.");
        checkNotNull(p_ViewCallable, "View callable cannot be null.");

        m_Model = checkNotNull(p_ModelCallable.call(), "Model cannot be null.");
        m_View = checkNotNull(p_ViewCallable.call(), "View cannot be null.");

        m_Model.addPropertyChangeListener(this);
        m_View.addPropertyChangeListener(this);
    }

    @Override
    public MType getModel() {
        return m_Model;
    }

    @Override
    public VType getView() {
        return m_View;
    }

    /**
     * Stops listening to the model and the view; neither is disposed here, as other objects may
     * share them.
     */
    @Override
    public void dispose() {
        if (m_Disposed) {
            return;
        }
        m_Disposed = true;
        m_Model.removePropertyChangeListener(this);
        m_View.removePropertyChangeListener(this);
    }

    protected boolean isDisposed() {
        return m_Disposed;
    }

    /**
     * Runs the function in a background job named after this presenter and returns the scheduled
     * job.
     */
    protected Job runJob(Function<IProgressMonitor, IStatus> p_Function) {
        Job job = getJob(p_Function, getClass().getSimpleName(), null);
        job.schedule();
        return job;
    }

    /**
     * Shows an error message through the view.
     */
    protected void showErrorDialog(String p_Message) {
        m_View.showErrorDialog(p_Message);
    }
}
