/*
 * Runs background texture-cache builds for a set of registered models, stepping them one work unit
 * at a time inside an Eclipse job. Models enter through add, which first cancels any running
 * cache-build job and waits for it to finish, then records the model in both the model list and
 * the priority stack and schedules a fresh job. The job drains the priority stack before each
 * ordinary step. It removes models once they report finished and ends when all are done or the
 * monitor is cancelled. When the job ends it always announces completion, and it also enables
 * animation if the build succeeded.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import gov.pelvovio.everview.dataviewer.models.interfaces.IImageCacheBuildModel;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.CacheBuildSchedulingRule;
import gov.pelvovio.jem.everview.dataviewer.api.events.GlobalEvent;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.util.Logging;

import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Perform and manage the various units involved
 * when the cache must build and load texture layers.
 * Operates as a singleton
 */
public class ImageCacheBuildManager extends AbstractManager {
	/** Singleton instance */
	private static final ImageCacheBuildManager INSTANCE = new ImageCacheBuildManager();

	/** Cached models that can build the cache */
	private final Vector<IImageCacheBuildModel> m_CacheBuildModels = new Vector<IImageCacheBuildModel>();

	/** Priority image builder units */
	private final Stack<IImageCacheBuildModel> m_PriorityModels = new Stack<IImageCacheBuildModel>();

	/**
	 * Singleton constructor
	 */
	private ImageCacheBuildManager() {
		super();
	}

	/**
	 * Get the singleton instance
	 * @return The instance
	 */
	public static synchronized ImageCacheBuildManager getInstance() {
		return ImageCacheBuildManager.INSTANCE;
	}


	/**
	 * Add a unit to the internal list, cancelling and waiting for
	 * a running build job first
	 * @param p_Model Cache builder model to add
	 */
	void add(final IImageCacheBuildModel p_Model) {
		// When a build job already exists, the listener on its first job defers internalAdd until
		// that job is done, so the new job is only scheduled after the old one finishes or is
		// cancelled.
		final Job[] jobs = JobFamily.CACHE_BUILD.getJobs();
		if (jobs.length > 0) {
			final AtomicBoolean added = new AtomicBoolean(false);
			jobs[0].addJobChangeListener(new JobChangeAdapter() {
				public void done(final IJobChangeEvent p_event) {
					if (added.compareAndSet(false, true)) {
						internalAdd(p_Model);
					}
				}
			});
			JobFamily.CACHE_BUILD.cancel();
			if (jobs[0].getState() == Job.NONE && added.compareAndSet(false, true)) {
				internalAdd(p_Model);
			}
		} else {
			internalAdd(p_Model);
		}
	}

	/**
	 * Clean-up any resources or references
	 * @see gov.pelvovio.everview.dataviewer.managers.AbstractManager#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Internal add; queues the model as a priority and starts processing
	 * @param p_Model Cache builder to add
	 */
	private void internalAdd(final IImageCacheBuildModel p_Model) {
		// The model goes into both collections: the list drives the ordinary round-robin, and the
		// stack makes the newest model run first.
		m_CacheBuildModels.add(p_Model);
		m_PriorityModels.push(p_Model);
		processUnits();
	}

	/**
	 * Processes the various units.
	 */
	private synchronized void processUnits() {
		Job m_BuildJob = new Job("Building cache; Loading textures") {
			@Override
			public boolean belongsTo(final Object p_Family) {
				// Membership in CACHE_BUILD lets add and setPriority find this job through
				// JobFamily.
				return Objects.equal(p_Family, JobFamily.CACHE_BUILD);
			}

			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {

				// determine the total number of work units from all models
				Integer totalWork = 0;

				// completed work units
				Integer workCompleted = 0;

				// determine the totalWork and workCompleted
				for (final IImageCacheBuildModel unit : m_CacheBuildModels) {
					totalWork += unit.getWorkUnitsTotal();

					workCompleted += unit.getWorkUnitsCompleted();
				}

				log.info(MoreObjects.toStringHelper("Build job starting. ")
						.add("totalWork", totalWork)
						.add("workCompleted", workCompleted)
						.toString());

				Logging.beginTask(p_Monitor, "Building image cache...", totalWork);

				// update with the work completed for the
				// accurate progress bar
				p_Monitor.worked(workCompleted);

				// as long as the work hasn't completed
				while (workCompleted < totalWork) {

					// The loop iterates over a copy of the list, so removing finished models from
					// the Vector during the pass does not disturb the iteration.
					for (final IImageCacheBuildModel item : new CopyOnWriteArrayList<IImageCacheBuildModel>(m_CacheBuildModels)) {
						// Prioritize the top layer
						while (true) {
							if (m_PriorityModels.isEmpty()) {
								if (!item.isFinished()) {
									try {
										item.runNext(p_Monitor,
												IImageCacheBuildModel.ProgressType.HIDE_PROGRESS);

										// A failed runNext is logged and skipped without counting
										// progress. Whether the model then leaves the list depends
										// only on its isFinished result.
										workCompleted++;

										p_Monitor.worked(1);

									} catch (Exception e) {
										log.error(MoreObjects.toStringHelper("Unable to run image builder. ")
												.add("unit", item)
												.toString(), e);
									}
								}

								if (item.isFinished()) {
									m_CacheBuildModels.remove(item);
								}

								if (p_Monitor.isCanceled()) {
									log.info("Cancelled");

									return Status.CANCEL_STATUS;
								}
								break;
							} else {
								IImageCacheBuildModel priorityItem = m_PriorityModels.pop();

								log.info("Priority unit: " + priorityItem);

								if (!priorityItem.isFinished()) {
									try {
										priorityItem.runNext(p_Monitor,
												IImageCacheBuildModel.ProgressType.HIDE_PROGRESS);

										workCompleted++;

										p_Monitor.worked(1);

									} catch (Exception e) {
										log.error(MoreObjects.toStringHelper("Unable to run image builder. ")
												.add("unit", priorityItem)
												.toString(), e);
									}
								}

								if (priorityItem.isFinished()) {
									m_CacheBuildModels.remove(priorityItem);
								}
							}

							// cancel if cancelled.
							if (p_Monitor.isCanceled()) {
								log.info("Cancelled");

								return Status.CANCEL_STATUS;
							}
						}
					}

					if (m_CacheBuildModels.isEmpty()) {
						break;
					} else {
						// The job yields its scheduling rule between passes so that blocked jobs
						// can run, and then it keeps building.
						yieldRule(p_Monitor);
					}
				}

				// check one final time before completing
				if (p_Monitor.isCanceled()) {
					log.info("Cancelled");

					return Status.CANCEL_STATUS;
				}

				log.info("Completed");

				return Status.OK_STATUS;
			}

		};

		// The job is a non-user build-priority job and is started after a 500 ms delay.
		m_BuildJob.setPriority(Job.BUILD);

		m_BuildJob.setUser(false);

		m_BuildJob.setRule(new CacheBuildSchedulingRule());

		m_BuildJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent p_Event) {
				// Enable animation only if the build completed successfully.
				if (p_Event.getResult().isOK()) {
					AnimationManager.getInstance().setAnimationMode(AnimationMode.ENABLED);
				}

				// Always fire the event, no matter what happened.
				Events.firePropertyChange(GlobalEvent.class, GlobalEvent.CACHE_BUILD_COMPLETED, false, true);
			}
		});

		m_BuildJob.schedule(500);
	}

	/**
	 * Increase the priority of this model
	 * @param p_Model The model to prioritize
	 */
	public void setPriority(final IImageCacheBuildModel p_Model) {
		// The model is pushed only if it is still registered and a cache-build job exists to pop
		// it. A model pushed twice just gets two priority steps, and any step that finds it
		// finished is skipped.
		if (m_CacheBuildModels.contains(p_Model) &&
				JobFamily.CACHE_BUILD.getSize() > 0) {
			m_PriorityModels.push(p_Model);
		}
	}
}
