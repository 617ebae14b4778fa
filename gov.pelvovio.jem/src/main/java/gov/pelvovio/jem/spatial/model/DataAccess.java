package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Read access to one data variable of a gridded NetCDF dataset.
 * <p>
 * Date indices are time indices of the file; getDateIndexList lists those in use. Where a method
 * takes a date position ("p_DatePosition"), it is a position in that list. Grid indices (DimSpec)
 * are indices of the file's x/y dimensions or of its cells. Y coordinate lists run north to south
 * (descending), whatever the file order; hasYCoordsAscending tells the file order.
 */
public interface DataAccess {

    DataAccessType getDataAccessType();

    /** A new dataset on the file; the caller closes it. */
    NetcdfDataset openNetcdfDataset() throws IOException;

    String getDataVariableName();

    String getUnits();

    String getXVariableName();

    String getXVariableUnits();

    String getYVariableName();

    String getYVariableUnits();

    String getTimeVariableName();

    String getTimeVariableUnits();

    CerpCRS getCRS();

    CRSTransformer getCRSTransformer();

    Envelope2D getBoundingEnvelopeNative();

    Envelope2D getBoundingEnvelopeLatLon();

    List<Number> getXCoordinates();

    List<Number> getYCoordinates();

    /** The x or y coordinates (as getX/YCoordinates) as a primitive array of the wanted type. */
    Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_WantType, Dim p_Axis);

    boolean hasXCoordsAscending();

    boolean hasYCoordsAscending();

    ImmutableList<Integer> getDateIndexList();

    ImmutableList<Date> getDateListAsDates();

    ImmutableList<String> getDateListAsStrings();

    /** The date at the date position, formatted. */
    String getDateAsString(int p_DatePosition);

    boolean hasTemporalData();

    Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep();

    Comparable<?> getFillValue();

    Number getFillValueNumber();

    boolean isMissingValue(Number p_Value);

    NetcdfVarCreator.NcDataType getNcDataType();

    Optional<MAMath.MinMax> getDataRange();

    /** The size of the grid (x/y, or cells). */
    DimSpec getDataDimensions();

    /**
     * The whole grid at the file time index (spatial axes in the variable's order, rows north to
     * south like getYCoordinates).
     */
    Array getDataArray(int p_DateIndex);

    /**
     * A block of the grid at the file time index; for a structured grid the origin's y counts
     * rows north to south like getYCoordinates (the file row where the file's y descends).
     */
    Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size);

    /** The values at a grid index for the file time indices in the range. */
    Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin);

    /** The values at a grid index for every date in use. */
    Number[] getValuesAt(DimSpec p_Index, IProgressMonitor p_Monitor);

    /** The values at a grid index for p_NumDays dates from the date position. */
    Number[] getValuesAt(DimSpec p_Index, int p_DatePosition, int p_NumDays, IProgressMonitor p_Monitor);

    /** The values at each grid index at the date position. */
    Number[] getValuesAt(List<DimSpec> p_Indices, int p_DatePosition, IProgressMonitor p_Monitor);

    /** For p_NumDays dates from the date position, the values of the grid indices combined. */
    Number[] getValuesAt(List<DimSpec> p_Indices, int p_DatePosition, int p_NumDays,
                         ValueAggregationMethod p_Method, IProgressMonitor p_Monitor);

    /** The grid index holding the native coordinate, if any. */
    Optional<DimSpec> getGridIndex(Coordinate p_Coordinate);

    /** The grid point or cell closest to the native coordinate. */
    CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinate);

    /** The grid points or cells a native geometry covers. */
    Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Geometry,
                                                        Optional<? extends IProgressMonitor> p_Monitor);

    boolean isIdentifyObjectTypeSupported(GeometryType p_Type);

    Stream<Integer> getCellIDs();

    DimSpec getGridIndexForCellID(int p_CellID);

    List<Coordinate> getLocationsForCell(DimSpec p_CellIndex);

    int getNumCells();

    int getNumEdges();

    GeometryQuery newGeometryQuery();
}
