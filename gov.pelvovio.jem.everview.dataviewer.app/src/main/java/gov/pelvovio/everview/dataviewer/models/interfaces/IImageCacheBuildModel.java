/*
 * Describes a stepwise image cache build. Each runNext call takes a progress monitor and a show or
 * hide choice and returns an IStatus. isFinished and the work unit counts report progress.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IImageCacheBuildModel extends IModel {
  public static enum ProgressType {
    HIDE_PROGRESS,
    SHOW_PROGRESS;
  }

  public IStatus runNext(final IProgressMonitor monitor, final ProgressType showProgress);
  public boolean isFinished();
  public int getWorkUnitsCompleted();
  public int getWorkUnitsTotal();
}
