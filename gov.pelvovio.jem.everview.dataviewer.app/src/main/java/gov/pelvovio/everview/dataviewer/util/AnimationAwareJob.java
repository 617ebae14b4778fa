/*
 * Base for background Eclipse jobs in the animation job family, so job manager calls made for that
 * family, such as cancel or join, reach all of them; subclasses supply execute, and run calls it
 * unchanged.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.Objects;

import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

abstract public class AnimationAwareJob extends Job
{
  public AnimationAwareJob(String p_Name, int p_Priority)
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
   * Delegates to execute(). Implementations should check monitor.isCanceled() if they want to
   * handle the cancellation.
   */
  @Override
  protected IStatus run(IProgressMonitor p_Monitor)
  {
    return execute(p_Monitor);
  }

  /**
   * Runs on the job's worker thread; the status it returns goes to the job manager as is.
   */
  public abstract IStatus execute(IProgressMonitor p_Monitor);
}
