package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryQuery;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;

/**
 * Read access to a data variable of a file, whether or not it is shown in a globe section.
 */
public interface IEverviewDataAccess extends IEverviewDataModel {

	/** The data's extent in its native coordinate reference system. */
	Envelope2D getBoundingEnvelopeNative();

	Stream<Integer> getCellIDs();

	/** The grid point closest to the coordinate and its index. */
	CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinates);

	/** The values over a range of dates from the origin on. */
	Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin);

	String getDateAsString(Integer p_DateIndex);

	List<String> getDateListAsStrings();

	/** The grid index of the cell holding the coordinate, if any. */
	Optional<DimSpec> getGridIndex(Coordinate p_Coordinates);

	DimSpec getGridIndexForCellID(int p_CellID);

	List<Coordinate> getLocationsForCell(DimSpec p_CellIndex);

	NetcdfVarCreator.NcDataType getNcDataType();

	int getNumCells();

	int getNumEdges();

	String getTimeVariableUnits();

	String getXVariableUnits();

	String getYVariableUnits();

	/** Whether the value is the fill value or one of the missing values. */
	boolean isMissingValue(Number p_Value);

	GeometryQuery newGeometryQuery();
}
