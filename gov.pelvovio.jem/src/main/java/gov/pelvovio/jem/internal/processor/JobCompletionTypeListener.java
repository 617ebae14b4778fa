package gov.pelvovio.jem.internal.processor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * A job listener with one method per kind of job result: cancelled, OK (OK or INFO), warning and
 * error. The message passed is the result's message; for an error, the exception is the result's
 * exception, which may be null.
 */
public abstract class JobCompletionTypeListener extends JobChangeAdapter {

    @Override
    public void done(IJobChangeEvent p_Event) {
        IStatus status = p_Event.getResult();
        if (status == null) {
            completedWithError("The job ended without a result.", null);
            return;
        }
        switch (status.getSeverity()) {
            case IStatus.CANCEL:
                cancelled();
                break;
            case IStatus.WARNING:
                completedWithWarning(status.getMessage());
                break;
            case IStatus.ERROR:
                completedWithError(status.getMessage(), status.getException());
                break;
            default:
                completedOk(status.getMessage());
                break;
        }
    }

    public abstract void cancelled();

    public abstract void completedOk(String p_Message);

    public abstract void completedWithWarning(String p_Message);

    public abstract void completedWithError(String p_Message, Throwable p_Exception);
}
