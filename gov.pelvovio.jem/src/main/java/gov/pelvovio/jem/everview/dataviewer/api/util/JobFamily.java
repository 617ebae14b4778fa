package gov.pelvovio.jem.everview.dataviewer.api.util;

import gov.pelvovio.jem.internal.util.JobState;

import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Job families of the viewer. A job belongs to a family when its belongsTo answers true for the
 * constant, so the job manager can find, join or cancel the family's jobs together.
 */
public enum JobFamily {

	ANIMATION,
	CACHE_BUILD,
	DATA_LOAD,
	IDENTIFY_OBJECT,
	IDENTIFY_OBJECT_OPEN_FILE,
	IDENTIFY_OBJECT_SYNC,
	THREDDS_URL_CHECK,
	THREDDS_VALID_CHILDREN,
	WMS_LAYER_DISCOVERY,
	WMS_LEGEND_UPDATE;

	/** Cancels every job of this family that is waiting, sleeping or running. */
	public void cancel() {
		Job.getJobManager().cancel(this);
	}

	/** The jobs of this family that are waiting, sleeping or running. */
	public Job[] getJobs() {
		return Job.getJobManager().find(this);
	}

	/** The number of jobs of this family that are waiting, sleeping or running. */
	public int getSize() {
		return getJobs().length;
	}

	/**
	 * Blocks until no job of this family other than the calling one is in one of the states. An
	 * interrupt ends the wait early and is kept on the thread.
	 */
	public void waitForOthers(Set<JobState> p_States) {
		Job current = Job.getJobManager().currentJob();
		boolean waited = true;
		while(waited) {
			waited = false;
			for(Job job : getJobs()) {
				if(job == current || !p_States.contains(JobState.of(job))) {
					continue;
				}
				try {
					job.join();
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				waited = true;
			}
		}
	}
}
