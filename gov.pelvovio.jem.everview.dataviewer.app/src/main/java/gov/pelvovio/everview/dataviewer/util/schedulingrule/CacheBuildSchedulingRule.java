/*
 * Serializes cache builds through the Eclipse Jobs framework: any two instances of this rule
 * conflict with and contain each other, so a job holding one blocks every other job that uses one
 * until it finishes.
 */
package gov.pelvovio.everview.dataviewer.util.schedulingrule;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A class representing a scheduling rule for when the local cache is to be build. Reserves resource until the  
 * build is complete, this will prohibit any other cache-build scheduling rule from executing. 
 * 
 *
 */
public class CacheBuildSchedulingRule implements ISchedulingRule
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(ISchedulingRule p_Rule)
    {
        return p_Rule instanceof CacheBuildSchedulingRule;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConflicting(ISchedulingRule p_Rule)
    {
        return p_Rule instanceof CacheBuildSchedulingRule;
    }
}
