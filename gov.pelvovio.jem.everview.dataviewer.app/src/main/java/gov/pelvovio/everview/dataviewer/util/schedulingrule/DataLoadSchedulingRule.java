/*
 * Lets data-load jobs run in parallel across sections but one at a time within a section. Two
 * rules are equal, and so conflict, only when they carry the same section id. contains and
 * isConflicting share one test, so a rule never contains a rule for another section.
 */
package gov.pelvovio.everview.dataviewer.util.schedulingrule;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A class representing a scheduling rule for when data is to be loaded for a section. Reserves the resource  
 * for the section in question, blocking data load for the same section from taking place in the same time. 
 * 
 *
 */
public class DataLoadSchedulingRule implements ISchedulingRule
{
    //The section id associated with this scheduling rule 
    private final int m_SectionID;

    
    /**
     * Create a new instance of {@code DataLoadSchedulingRule} and associated it
     * with the section with id {@code p_SectionID}
     * 
     * @param p_SectionID The section id
     */
    public DataLoadSchedulingRule(final int p_SectionID)
    {
        m_SectionID = p_SectionID;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(final ISchedulingRule p_Rule)
    {   
        return isRuleEqual(p_Rule);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConflicting(final ISchedulingRule p_Rule)
    {  
        return isRuleEqual(p_Rule);
    }


    /**
     * A null rule or any other rule type fails the instanceof test and yields false. For example,
     * rules for sections 3 and 3 conflict, while rules for sections 3 and 4 do not.
     */
    private boolean isRuleEqual(final ISchedulingRule p_Rule)
    {
        if (p_Rule instanceof DataLoadSchedulingRule)
        {
            final DataLoadSchedulingRule dataLoadRule = DataLoadSchedulingRule.class.cast(p_Rule);
            final int ruleSectionID = dataLoadRule.m_SectionID;

            if (ruleSectionID == m_SectionID)
            {
                return true;
            }
        }
        
        return false;
    }
}
