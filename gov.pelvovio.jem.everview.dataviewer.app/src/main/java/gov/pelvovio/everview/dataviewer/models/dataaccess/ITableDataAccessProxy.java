/*
 * Declares table-style access to a dataset: finding the nearest coordinates and native indices for
 * a point, turning them into DimSpec index selections, and reading values per date and component
 * as ucar Arrays. init supplies the DataAccess, its type and a date index model.
 * TableDataAccess.createTableDataAccess calls init on a new TableDataAccessProxy before handing it
 * out.
 */
package gov.pelvovio.everview.dataviewer.models.dataaccess;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDateIndexModel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.DimSpec;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;

/**
 * Predominantly an interface for TableDataAccessProxy.
 *
 */
public interface ITableDataAccessProxy extends IModel {

	/**
	 * The returned pair is the argument of getTableIndices(CoordinateIndexPair), so the two are
	 * used in sequence.
	 */
	public CoordinateIndexPair getClosestCoordinatesAndNativeIndices(Coordinate p_Point);

	/**
	 * Turns that pair into a table index selection; the list overloads below do the same for an
	 * IdentifyObject or for DimSpecs with coordinates.
	 */
	public DimSpec getTableIndices(CoordinateIndexPair p_CoordinateIndexPair);

	/**
	 * Get the TableDataAccess IDs for the specified IdentifyObject.
	 *
	 * @param p_IdentifyObject
	 *            the IdentifyObject specifying the scope of the call.
	 * @return the IDs for the TableDataAccess objects specified by the
	 *         IdentifyObject.
	 */
	public List<DimSpec> getTableIndices(IdentifyObject p_IdentifyObject);

	/**
	 * Get the TableDataAccess IDs from the passed TableDataAccess IDs and the
	 * corresponding list of coordinates.
	 *
	 * @param p_DimSpecs
	 *            the TableDataAccess IDs that select the region of interest.
	 * @param p_Coordinates
	 *            the list of coorindates.
	 * @return the list of TableDataAccess IDs.
	 */
	public List<DimSpec> getTableIndices(List<DimSpec> p_DimSpecs, List<Coordinate> p_Coordinates);

	/**
	 * X and Y values come as separate lists; isXY reports whether they are xy coordinates.
	 */
	public List<Number> getXCoordinates();

	public List<Number> getYCoordinates();

	/**
	 * Get data value at the specified date and value index.
	 *
	 * @param date
	 *            the date index.
	 * @param value
	 *            the value index.
	 * @return the ucar.ma2.Array containing the data value.
	 */
	public Array getDataValueArray(int date, int value);

	/**
	 * Get data values across the dates and values.
	 *
	 * @param p_Dates
	 *            the date indices.
	 * @param p_ComponentIndices
	 *            the component indices.
	 * @return the ucar.ma2.Array containing a memory copy of the requested data
	 *         values.
	 */
	public Array getDataValuesArray(DimSpec p_Dates, DimSpec p_ComponentIndices);

	/**
	 * Initialize.
	 *
	 * @param p_DataAccess
	 */
	public void init(DataAccess p_DataAccess, DataAccessType p_DataAccessType, IDateIndexModel p_DateIndexModel);

	/**
	 * Get if coordinates are xy.
	 * 
	 * @return true if coordinates are xy, false otherwise.
	 */
	public boolean isXY();

}
