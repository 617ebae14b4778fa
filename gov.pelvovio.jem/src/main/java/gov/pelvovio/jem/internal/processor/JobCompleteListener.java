package gov.pelvovio.jem.internal.processor;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * A job listener that tells apart a job that ended normally (its result is OK, INFO or WARNING)
 * from one that ended otherwise (ERROR or CANCEL).
 */
public abstract class JobCompleteListener extends JobChangeAdapter {

    private static final Logger s_Log = Logger.getLogger(JobCompleteListener.class);

    /**
     * Whether a job result counts as a normal completion.
     */
    public static boolean isNormal(IStatus p_Status) {
        return p_Status != null && p_Status.getSeverity() != IStatus.ERROR
                && p_Status.getSeverity() != IStatus.CANCEL;
    }

    @Override
    public void done(IJobChangeEvent p_Event) {
        IStatus status = p_Event.getResult();
        if (isNormal(status)) {
            completedNormal(status);
        } else {
            terminated(status);
        }
    }

    /**
     * Called when the job ended with an OK, INFO or WARNING result.
     */
    public abstract void completedNormal(IStatus p_Status);

    /**
     * Called when the job ended with an ERROR or CANCEL result; by default the result is logged.
     */
    public void terminated(IStatus p_Status) {
        s_Log.debug("Job terminated: " + p_Status);
    }
}
