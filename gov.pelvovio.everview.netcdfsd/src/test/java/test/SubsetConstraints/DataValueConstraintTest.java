/*
 * Tests DataValueConstraint rule validation and list validity. setUp builds a fresh constraint
 * holding one rule from 1.5 to 2.0, and tearDown empties it. Each test checks a single
 * ValidationResult or isValid outcome.
 */
package test.SubsetConstraints;

import gov.pelvovio.everview.netcdfsd.constraints.ConstraintRule;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;

import junit.framework.TestCase;

import org.junit.Test;

public class DataValueConstraintTest extends TestCase
{
	private DataValueConstraint m_dvcValid;
	/**
	 * The first bound (3.0) is above the second (1.0), so the rule is expected to be an invalid
	 * range.
	 */
	private final DataValueRule m_invalidRule = new DataValueRule(3.0d, 1.0d);
	/**
	 * 2.0 to 2.5 touches the fixture's 1.5 to 2.0 only at 2.0, and that shared endpoint is
	 * expected to count as an overlap.
	 */
	private final DataValueRule m_ovrlpRule = new DataValueRule(2.0d, 2.5d);

	public DataValueConstraintTest() {
		super();
	}

	public DataValueConstraintTest(String name) {
		super(name);
	}

    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        m_dvcValid = new DataValueConstraint();
        m_dvcValid.addRule(
        		new DataValueRule(1.5d, 2.0d));
    }

    @Override
    public void tearDown() throws Exception
    {
    	m_dvcValid.removeAll();
    	m_dvcValid = null;

    	super.tearDown();
    }

    @Test
    public void testAddInvalidRule() throws Exception
    {
    	assertTrue(
    			m_dvcValid.validateRule(m_invalidRule) == ConstraintRule.ValidationResult.ERROR_INVALID_RANGE);
    }

    @Test
    public void testAddOverlappingRange() throws Exception
    {
    	assertTrue(
    			m_dvcValid.validateRule(m_ovrlpRule) == ConstraintRule.ValidationResult.ERROR_OVERLAP);
    }

    @Test
    public void testInvalidConstraintList() throws Exception
    {
    	DataValueConstraint dvcInvalid = new DataValueConstraint();
    	// A constraint with no rules is expected to be invalid.
    	assertFalse(dvcInvalid.isValid());
    }

    @Test
    public void testValidConstraintList() throws Exception
    {
    	assertTrue(m_dvcValid.isValid());
    }
}
