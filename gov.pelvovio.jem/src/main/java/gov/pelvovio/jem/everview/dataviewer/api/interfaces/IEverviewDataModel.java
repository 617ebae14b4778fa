package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.Dim;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;

/**
 * Read access to one loaded data variable: its file, coordinates, dates and values. Both a data
 * access handle and a globe section handle give it.
 */
public interface IEverviewDataModel {

	/** The data's extent in latitude and longitude. */
	Envelope2D getBoundingEnvelopeLatLon();

	/** The data's extent as a WorldWind sector. */
	Sector getBoundingSector();

	/** The native coordinate reference system of the data. */
	CerpCRS getCRS();

	/** Transforms between the native coordinate reference system and latitude/longitude. */
	CRSTransformer getCRSTransformer();

	/** The coordinates along one axis as a one-dimensional Java array of the wanted number type. */
	Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_WantType, Dim p_Axis);

	/** Whether the data lie on a structured or an unstructured grid. */
	DataAccessType getDataAccessType();

	/** All values at one date. */
	Array getDataArray(int p_DateIndex);

	/** The values at one date within the block given by its origin and size. */
	Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size);

	/** The size of the grid. */
	DimSpec getDataDimensions();

	/** The minimum and maximum of the values, when known. */
	Optional<MAMath.MinMax> getDataRange();

	String getDataVariableName();

	String getDatasetAlias();

	List<Integer> getDateIndexList();

	List<Date> getDateListAsDates();

	/** The dates this data and the other have in common. */
	List<Date> getDateListInCommon(IEverviewDataModel p_AnotherModel);

	/** The step between dates, when the dates are evenly spaced. */
	Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep();

	String getFilePath();

	Comparable<?> getFillValue();

	Number getFillValueNumber();

	String getTimeVariableName();

	String getUnits();

	/** The values at a grid index, one for each date. */
	Number[] getValuesAt(DimSpec p_Index);

	/** The values at a grid index over a run of dates. */
	Number[] getValuesAt(DimSpec p_Index, int p_DateIndex, int p_NumDays);

	/** The values at several grid indices, aggregated for each date. */
	Number[] getValuesAt(List<DimSpec> p_Indices, ValueAggregationMethod p_ValueCalculationMethod);

	/** The values at several grid indices at one date. */
	Number[] getValuesAt(List<DimSpec> p_Indices, int p_DateIndex);

	List<Number> getXCoordinates();

	String getXVariableName();

	List<Number> getYCoordinates();

	String getYVariableName();

	/** Whether this data and the other share coordinates. */
	boolean hasOverlappingCoordinates(IEverviewDataModel p_AnotherModel);

	/** Whether the latitude/longitude extents of this data and the other overlap. */
	boolean hasOverlappingLatLonEnvelopes(IEverviewDataModel p_AnotherModel);

	/** Whether this data and the other have the same data type and units. */
	boolean hasSameDataTypeAndUnits(IEverviewDataModel p_AnotherModel);

	boolean hasTemporalData();

	boolean hasXCoordsAscending();

	boolean hasYCoordsAscending();

	/** Opens the data file. The caller closes it. */
	NetcdfFile openNetcdfFile() throws IOException;

	/**
	 * Finds the grid cells a geometry covers and adds their indices and coordinates to the given
	 * lists.
	 */
	void setClosestCoordinatesAndIndices(Geometry p_Geometry, GeometryType p_Type, List<DimSpec> p_SavedIndices,
			List<Coordinate> p_SavedCoords) throws Exception;
}
