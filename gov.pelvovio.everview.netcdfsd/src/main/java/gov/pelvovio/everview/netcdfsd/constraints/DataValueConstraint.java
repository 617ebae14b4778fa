/*
 * Data value filter list whose rules are numeric ranges that must not be reversed or overlap,
 * saved under a DataValueFilterRules root element.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import java.util.List;

import org.w3c.dom.Element;

public class DataValueConstraint extends ConstraintList<DataValueRule> {

	public DataValueConstraint() {
		super("DataValueFilterRules");
	}
	
	@Override
	public void loadSavedRules(final String filePath) throws Exception {
		// Existing rules are cleared first, so a load replaces the list instead of merging into
		// it; a bad element partway through leaves only the rules before it.
		removeAll();
		List<Element> savedElements = super.loadSavedRuleElements(filePath, DataValueRule.m_XmlElementName);
		for(final Element em : savedElements) {
			DataValueRule rule = new DataValueRule(em);
			// Saved ranges that are reversed or overlap are dropped without error, yet the result
			// is still set to loaded below.
			addRule(rule);
		}
		m_validationResult = ConstraintRule.ValidationResult.SUCCESS_LOAD_XML;
	}
	
	@Override
	public ConstraintRule.ValidationResult validateRule(final DataValueRule rule) {
		try {
			// A result of 1 or more means min is above max; equal bounds are allowed.
			if (rule.getMinValue().compareTo(rule.getMaxValue()) >= 1) {
				return ConstraintRule.ValidationResult.ERROR_INVALID_RANGE;
			}
			for (DataValueRule currentRule : m_RuleList) {
				// Rejects the rule when its min or max falls inside an existing range, or when it
				// covers an existing range, with shared endpoints counting as overlap: adding 5-10
				// next to 0-5 fails.
				if (rule.getMinValue().compareTo(currentRule.getMinValue()) >= 0 && rule.getMinValue().compareTo(currentRule.getMaxValue()) <= 0) {
					return ConstraintRule.ValidationResult.ERROR_OVERLAP;
				}
				if (rule.getMaxValue().compareTo(currentRule.getMinValue()) >= 0 && rule.getMaxValue().compareTo(currentRule.getMaxValue()) <= 0) {
					return ConstraintRule.ValidationResult.ERROR_OVERLAP;
				}
				if (rule.getMinValue().compareTo(currentRule.getMinValue()) <= 0 && rule.getMaxValue().compareTo(currentRule.getMaxValue()) >= 0) {
					return ConstraintRule.ValidationResult.ERROR_OVERLAP;
				}
			}
		} catch (Exception e) {
			// A null bound makes compareTo throw, which is reported as ERROR_UNKNOWN.
			return ConstraintRule.ValidationResult.ERROR_UNKNOWN;
		}
		return ConstraintRule.ValidationResult.SUCCESS_ADDING_FILTER;
	}
}
