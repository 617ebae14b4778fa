/*
 * Tests SeasonalConstraint rule validation and list validity. setUp parses month-and-day strings
 * into dates and builds a constraint holding one January 1 to January 5 rule. Each test then
 * checks a single validateRule or isValid result against that fixture. Because the patterns carry
 * no year, every parsed date falls in 1970.
 */
package test.SubsetConstraints;

import gov.pelvovio.everview.netcdfsd.constraints.ConstraintRule;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SeasonalConstraintTest {
    /**
     * The pattern reads a full month name and a day, such as "January 3". It uses the default
     * locale, so parsing expects English month names.
     */
    private final SimpleDateFormat m_dateRangeFormat = new SimpleDateFormat("MMMMM d");
    /**
     * Parsing a month alone yields the first day of that month.
     */
    private final SimpleDateFormat m_monthFormat = new SimpleDateFormat("MMMMM");

    private Date m_dateStart;
    private Date m_dateEnd;
    private Date m_dateOvrlpStart;
    private Date m_dateOvrlpEnd;
    private Date m_dateOvrlpMonth;
    private SeasonalConstraint m_scValid;
    private SeasonalRule m_ovrlpRangeRule;
    private SeasonalRule m_ovrlpRuleMonth;
    private SeasonalRule m_invalidRule;

    public SeasonalConstraintTest() {
    }

    @Before
    public void setUp() throws Exception {
        m_dateStart = m_dateRangeFormat.parse("January 1");
        m_dateEnd = m_dateRangeFormat.parse("January 5");
        m_dateOvrlpStart = m_dateRangeFormat.parse("January 3");
        m_dateOvrlpEnd = m_dateRangeFormat.parse("January 7");
        // January 3 to 7 shares January 3 to 5 with the fixture's January 1 to 5, so it is
        // expected to overlap.
        m_ovrlpRangeRule = new SeasonalRule(m_dateOvrlpStart, m_dateOvrlpEnd);
        m_dateOvrlpMonth = m_monthFormat.parse("January");
        // The single-date constructor is paired with a whole-month date; January contains the
        // fixture range and is expected to overlap.
        m_ovrlpRuleMonth = new SeasonalRule(m_dateOvrlpMonth);
        // The start and end are swapped (January 5 before January 1), so the rule is expected to
        // be an invalid range.
        m_invalidRule = new SeasonalRule(m_dateEnd, m_dateStart);

        // Setup a valid constraint
        m_scValid = new SeasonalConstraint();
        m_scValid.addRule(new SeasonalRule(m_dateStart, m_dateEnd));
    }

    @After
    public void tearDown() throws Exception
    {
        m_scValid.removeAll();
        m_scValid = null;
    }

    @Test
    public void testAddInvalidRule() throws Exception {
        Assert.assertTrue(m_scValid.validateRule(m_invalidRule)
                                                            == ConstraintRule.ValidationResult.ERROR_INVALID_RANGE);
    }

    @Test
    public void testAddOverlappingMonth() throws Exception
    {
        Assert.assertTrue(
    		m_scValid.validateRule(m_ovrlpRuleMonth) == ConstraintRule.ValidationResult.ERROR_OVERLAP);
    }

    @Test
    public void testAddOverlappingRange() throws Exception
    {
        Assert.assertTrue(
	    		m_scValid.validateRule(m_ovrlpRangeRule) == ConstraintRule.ValidationResult.ERROR_OVERLAP);
    }

    @Test
    public void testInvalidConstraintList() throws Exception
    {
    	SeasonalConstraint scInvalid = new SeasonalConstraint();
    	// A constraint with no rules is expected to be invalid.
    	Assert.assertFalse(scInvalid.isValid());
    }

    @Test
    public void testValidConstraintList() throws Exception
    {
    	Assert.assertTrue(m_scValid.isValid());
    }
}
