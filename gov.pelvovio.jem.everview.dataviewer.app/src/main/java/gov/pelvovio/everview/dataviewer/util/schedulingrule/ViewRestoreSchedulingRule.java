/*
 * Keeps view-restore jobs from running at the same time: every instance conflicts with and
 * contains every other instance of this rule, and no other rule type.
 */
package gov.pelvovio.everview.dataviewer.util.schedulingrule;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ViewRestoreSchedulingRule implements ISchedulingRule
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(ISchedulingRule p_Rule)
    {
        return p_Rule instanceof ViewRestoreSchedulingRule;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConflicting(ISchedulingRule p_Rule)
    {
        return p_Rule instanceof ViewRestoreSchedulingRule;
    }
}
