/*
 * UI-thread counterpart of the animation job base: it joins the same animation family and wraps
 * subclass work so that any exception or non-OK status is reported as a cancellation.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.Objects;

import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

abstract public class AnimationAwareUIJob extends UIJob
{
  private final static Logger log = Logger.getLogger(AnimationAwareUIJob.class);

  public AnimationAwareUIJob(String p_Name, int p_Priority)
  {
    super(p_Name);

    setPriority(p_Priority);
  }

  @Override
  public boolean belongsTo(Object p_Family)
  {
    return Objects.equal(p_Family, JobFamily.ANIMATION);
  }

  /**
   * Delegates to executeInUIThread(). Implementations should check monitor.isCanceled() if they
   * want to handle the cancellation.
   */
  @Override
  public IStatus runInUIThread(IProgressMonitor p_Monitor)
  {
    IStatus status = null;

    // Exceptions are logged as warnings and swallowed, so a failed UI update ends the job as
    // cancelled instead of propagating out of the UI thread.
    try
    {
      status = executeInUIThread(p_Monitor);
    }
    catch (Exception p_Exception)
    {
      log.warn("Unable to execute UI update.", p_Exception);

      return Status.CANCEL_STATUS;
    }

    // Convert any non-OK status into a cancel status
    if (!status.isOK())
    {
      // A WARNING or ERROR result is therefore never passed on; only an OK status reaches the job
      // manager unchanged.
      return Status.CANCEL_STATUS;
    }

    return status;
  }

  public abstract IStatus executeInUIThread(IProgressMonitor p_Monitor);
}
