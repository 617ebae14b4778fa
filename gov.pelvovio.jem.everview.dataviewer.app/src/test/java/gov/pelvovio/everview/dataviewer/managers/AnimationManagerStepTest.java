package gov.pelvovio.everview.dataviewer.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.classes.AnimationModel;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The date stepping of the animation: AnimationManager builds the model's animation dates when the
 * model becomes ready, and each frame of its animation job moves the model's date index to the
 * next date, wrapping to the first after the last. A date the user picks between frames is where
 * the next frame continues from.
 * <p>
 * Playing goes through AnimationModel.setMode, which asks Platform.inDebugMode() (a running OSGi
 * platform), so the frames are run here one at a time through the manager's own animation job.
 */
public class AnimationManagerStepTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void framesStepDateIndexAndWrapAtEnd() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), TestGrid.STEPS - 1);
    AnimationManager manager = AnimationManager.getInstance();
    manager.setAnimationModel(new AnimationModel());
    manager.addDataModel(model);
    try {
      model.dataReady();

      // From the last date (2) the frames run 0, 1, 2, 0.
      for (int expected : new int[] {0, 1, 2, 0}) {
        frame(manager);
        assertEquals(expected, model.getCurrentDateIndex());
      }

      // The user picks date 1: the next frame shows date 2.
      model.setCurrentDateIndex(1);
      frame(manager);
      assertEquals(2, model.getCurrentDateIndex());
    } finally {
      // (removeDataModel would recompute the controls, which asks the platform's debug mode.)
      model.removePropertyChangeListener(manager);
      manager.setAnimationModel(new AnimationModel());
    }
  }

  /** Runs one frame of a new animation job of the manager, without rescheduling it. */
  private static void frame(AnimationManager p_Manager) throws Exception {
    Method newJob = AnimationManager.class.getDeclaredMethod("newAnimationJob");
    newJob.setAccessible(true);
    Job job = (Job) newJob.invoke(p_Manager);
    Method run = job.getClass().getDeclaredMethod("run", IProgressMonitor.class);
    run.setAccessible(true);
    // Not cancelled when the frame starts, cancelled afterwards so the job doesn't reschedule.
    IProgressMonitor monitor = new NullProgressMonitor() {
      private int m_Calls;

      @Override
      public boolean isCanceled() {
        return m_Calls++ > 0;
      }
    };
    IStatus status = (IStatus) run.invoke(job, monitor);
    assertTrue(status.toString(), status.isOK());
  }
}
