package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.pelvovio.jem.spatial.model.DimSpec;

/**
 * Read access to a variable on an unstructured grid (a mesh of cells).
 */
public interface IEverviewUnstructuredDataAccess extends IEverviewDataAccess {

	String getCellMapVariableName();

	/** The indices of the locations that make up the cell. */
	int[] getConnections(DimSpec p_CellIndex);

	String getConnectionsVariableName();

	Integer[] getLocations(int p_LocationsIndex);

	String getLocationsVariableName();
}
