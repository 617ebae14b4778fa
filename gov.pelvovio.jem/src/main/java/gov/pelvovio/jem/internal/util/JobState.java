package gov.pelvovio.jem.internal.util;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The states of an Eclipse job (Job.getState()) as an enum, so a set of states can be named with
 * EnumSet.
 */
public enum JobState {
    NONE(Job.NONE),
    SLEEPING(Job.SLEEPING),
    WAITING(Job.WAITING),
    RUNNING(Job.RUNNING);

    /**
     * The enum constant of a Job state value.
     *
     * @throws IllegalArgumentException for a value that is not a job state
     */
    public static JobState of(int p_State) {
        for (JobState state : values()) {
            if (state.m_State == p_State) {
                return state;
            }
        }
        throw new IllegalArgumentException("Not a job state: " + p_State);
    }

    /**
     * The current state of the job.
     */
    public static JobState of(Job p_Job) {
        return of(p_Job.getState());
    }

    private final int m_State;

    JobState(int p_State) {
        m_State = p_State;
    }

    /**
     * The Job state value (Job.NONE, Job.SLEEPING, Job.WAITING or Job.RUNNING).
     */
    public int getState() {
        return m_State;
    }
}
