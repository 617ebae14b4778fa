/*
 * Strategy for deleting one filter rule, chosen by index, from a subset model.
 */
package gov.pelvovio.everview.netcdfsd.common;

import gov.pelvovio.everview.netcdfsd.views.SubsetModel;

public interface ActionRemoveFilter {
	public void removeFilter(SubsetModel subsetModel, Integer index);
}
