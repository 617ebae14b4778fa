package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import org.locationtech.jts.geom.Coordinate;

/**
 * Read access to a variable on a structured (regular) grid.
 */
public interface IEverviewStructuredDataAccess extends IEverviewDataAccess {

	/** The size of a grid cell along x and y. */
	Coordinate getCellSize();

	int getTimeDimensionIndex();

	int getXDimensionIndex();

	int getYDimensionIndex();
}
