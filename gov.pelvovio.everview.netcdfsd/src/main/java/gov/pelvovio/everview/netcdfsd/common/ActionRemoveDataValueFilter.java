/*
 * Removes the data value rule at a given list position from the subset model's data value
 * constraint.
 */
package gov.pelvovio.everview.netcdfsd.common;

import gov.pelvovio.everview.netcdfsd.views.SubsetModel;

public class ActionRemoveDataValueFilter implements ActionRemoveFilter {

	public ActionRemoveDataValueFilter() {
	}
	
	@Override
	public void removeFilter(SubsetModel subsetModel, Integer index) {
		subsetModel.getDataValueConstraint().removeRule(index);
	}
}
