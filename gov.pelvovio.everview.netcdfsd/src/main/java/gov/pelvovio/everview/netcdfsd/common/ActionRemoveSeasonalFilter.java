/*
 * Removes the rule at a given list position from the subset model's seasonal constraint.
 */
package gov.pelvovio.everview.netcdfsd.common;

import gov.pelvovio.everview.netcdfsd.views.SubsetModel;

public class ActionRemoveSeasonalFilter implements ActionRemoveFilter {

	public ActionRemoveSeasonalFilter() {
	}
	
	@Override
	public void removeFilter(SubsetModel subsetModel, Integer index) {
		subsetModel.getSeasonalConstraint().removeRule(index);
	}
}
