package gov.pelvovio.jem.internal.processor;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job that first checks and prepares its input (initialize) and then does its work (runLogic).
 * The work runs only when initialize returns an OK status; a cancelled monitor between the two
 * steps gives a cancel status, and an exception of either step becomes an error status of the
 * plug-in.
 */
public abstract class AbstractProcessor extends Job {

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    private final String m_PluginID;

    /**
     * @param p_PluginID the plug-in reported in error statuses
     * @param p_Name the job name shown to the user
     */
    protected AbstractProcessor(String p_PluginID, String p_Name) {
        super(p_Name);
        checkArgument(!Strings.isNullOrEmpty(p_PluginID), "Plug-in ID cannot be empty.");
        m_PluginID = p_PluginID;
    }

    public String getPluginID() {
        return m_PluginID;
    }

    /**
     * Checks and prepares the input; any status but OK stops the processor.
     */
    protected abstract IStatus initialize(IProgressMonitor p_Monitor);

    /**
     * Does the work.
     */
    protected abstract IStatus runLogic(IProgressMonitor p_Monitor);

    @Override
    protected IStatus run(IProgressMonitor p_Monitor) {
        try {
            IStatus status = initialize(p_Monitor);
            if (status == null || !status.isOK()) {
                log.warn(String.format("%s not started: %s", getName(), status));
                return status != null ? status : new Status(IStatus.ERROR, m_PluginID, "Initialization failed.");
            }
            if (p_Monitor != null && p_Monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            return runLogic(p_Monitor);
        } catch (RuntimeException e) {
            log.error(getName() + " failed.", e);
            return new Status(IStatus.ERROR, m_PluginID, getName() + " failed.", e);
        } finally {
            if (p_Monitor != null) {
                p_Monitor.done();
            }
        }
    }
}
