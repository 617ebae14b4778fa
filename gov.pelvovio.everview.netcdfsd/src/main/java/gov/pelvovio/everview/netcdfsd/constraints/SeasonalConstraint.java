/*
 * Decides whether a seasonal rule, either a whole month or a day range, may join the list of rules
 * already held, and reloads that list from a saved XML file. validateRule rejects backwards ranges
 * and any overlap with a held rule: it compares a range against a range by date, a month against a
 * month by equality, and a month against a range by month number. loadSavedRules replaces the list
 * with rules rebuilt from the file. Outcomes are reported as ConstraintRule.ValidationResult
 * values rather than as exceptions.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import com.google.common.base.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class SeasonalConstraint extends ConstraintList<SeasonalRule>
{    
    /**
     * Formats the date as a two-digit month and parses it back, giving a number from 1 to 12; a
     * March date yields 3, and the day is discarded.
     */
    private static Integer getMonthIndex(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat( "MM" );
        return Integer.parseInt(sdf.format( date ));
    }
    
    public SeasonalConstraint()
    {
        super("SeasonalFilterRules");
    }
    
    @Override
    public void loadSavedRules(String filePath) throws Exception
    {
        // Clear any current rules
        removeAll();
        
        // Uses the tag that SeasonalRule writes, so saved and loaded rules agree; a malformed
        // element throws out of SeasonalRule's constructor, leaving only the rules added before
        // it.
        List<Element> savedElements = super.loadSavedRuleElements(filePath, SeasonalRule.m_XmlElementName);
                
        for( Element em : savedElements )
        {
            SeasonalRule rule = new SeasonalRule(em);
            addRule(rule);
        }
        
        m_validationResult = ConstraintRule.ValidationResult.SUCCESS_LOAD_XML;
    }

    @Override
    public ConstraintRule.ValidationResult validateRule(SeasonalRule rule)
    {
        
        // Any runtime failure in the checks, such as a null date, is reported as ERROR_UNKNOWN
        // instead of being thrown.
        try
        {
            // Check to see if the user tried to select a date range backwards (e.g. Jan 2 - Jan 1)
            if( Objects.equal(rule.getType(), SeasonalRule.SeasonalRuleType.DATE_RANGE.toString()) )
            {
                if( rule.getStart().after(rule.getEnd()) )
                {
                    return ConstraintRule.ValidationResult.ERROR_INVALID_RANGE;
                }
            }    
            
            // Make sure there are no overlaps with the user selected months
            for( SeasonalRule currentRule : m_RuleList )
            {
                if( Objects.equal(rule.getType(), SeasonalRule.SeasonalRuleType.DATE_RANGE.toString()) && Objects.equal(currentRule.getType(), SeasonalRule.SeasonalRuleType.DATE_RANGE.toString()) )
                {
                    Date ruleStartDate = rule.getStart();
                    Date ruleEndDate = rule.getEnd();
                    Date currentStartDate = currentRule.getStart();
                    Date currentEndDate = currentRule.getEnd();
                    
                    // The three tests catch the new start inside a held range, the new end inside
                    // it, or the new range enclosing it. Against March 5 to March 20, a new March
                    // 10 to April 1 fails the first test and February 1 to March 31 fails the
                    // third; endpoints are inclusive, so ranges sharing one day overlap.
                    if( ruleStartDate.compareTo( currentStartDate ) >= 0 && ruleStartDate.compareTo( currentEndDate ) <= 0 )
                    {
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                    else if( ruleEndDate.compareTo( currentStartDate ) >= 0  && ruleEndDate.compareTo( currentEndDate ) <= 0 )
                    {
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                    else if( ruleStartDate.compareTo( currentStartDate ) <= 0 && ruleEndDate.compareTo( currentEndDate ) >= 0 )
                    {
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                }
                else if( Objects.equal(rule.getType(), SeasonalRule.SeasonalRuleType.SINGLE_MONTH.toString()) && Objects.equal(currentRule.getType(), SeasonalRule.SeasonalRuleType.SINGLE_MONTH.toString()) )
                {
                    // check month
                    if( Objects.equal( rule.getMonth(), currentRule.getMonth() ))
                    {
                        // Equality compares whole Date values, so two rules parsed from the same
                        // month name clash.
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                }
                else if( Objects.equal(rule.getType(), SeasonalRule.SeasonalRuleType.DATE_RANGE.toString()) && Objects.equal(currentRule.getType(), SeasonalRule.SeasonalRuleType.SINGLE_MONTH.toString()))
                {
                    // is the month value between the range?
                    Integer startMonthIndex = getMonthIndex(rule.getStart());
                    Integer endMonthIndex = getMonthIndex(rule.getEnd());
                    Integer singleMonthIndex = getMonthIndex(currentRule.getMonth());
                    
                    // Only month numbers are compared: a range from April 10 to June 2 spans 4 to
                    // 6, so a month rule for April is rejected even though April 1 to 9 lie
                    // outside the range.
                    if( singleMonthIndex >= startMonthIndex && singleMonthIndex <= endMonthIndex )
                    {
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                }
                else if( Objects.equal(rule.getType(), SeasonalRule.SeasonalRuleType.SINGLE_MONTH.toString()) && Objects.equal(currentRule.getType(), SeasonalRule.SeasonalRuleType.DATE_RANGE.toString()))
                {
                    // is the month value between the range?
                    Integer startMonthIndex = getMonthIndex(currentRule.getStart());
                    Integer endMonthIndex = getMonthIndex(currentRule.getEnd());
                    Integer singleMonthIndex = getMonthIndex(rule.getMonth());
                    
                    // Same test with the roles swapped: the new month is checked against the
                    // months of a held range.
                    if( singleMonthIndex >= startMonthIndex && singleMonthIndex <= endMonthIndex )
                    {
                        return ConstraintRule.ValidationResult.ERROR_OVERLAP;
                    }
                }
            }
        }
        catch(Exception e)
        {
            return ConstraintRule.ValidationResult.ERROR_UNKNOWN;
        }

        // If we've made it this far, no conflicts were found and we
        // can allow the filter to be added
        return ConstraintRule.ValidationResult.SUCCESS_ADDING_FILTER;
    }

}
