/*
 * Presents one spatial dataset through the EverVIEW data-model interface by forwarding nearly
 * every query to a single DataAccess object, which getIDataAccess fetches anew for each call. The
 * first constructor fixes that object and the second looks it up from a data model each time. On
 * top of the forwarding layer sit a few comparisons with another model: dates in common,
 * overlapping coordinates, overlapping lat-lon envelopes, and matching data type and units. Every
 * path goes through getIDataAccess first, so whatever it throws reaches every public method.
 */
package gov.pelvovio.everview.dataviewer.api;

import com.google.common.base.MoreObjects;
import static com.google.common.base.Preconditions.checkNotNull;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.common.util.concurrent.Callables;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.models.classes.AbstractEverVIEWModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewDataAccess;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewDataModel;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.Dim;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryQuery;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.geometry.BoundingBox;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Default API for accessing data held within EverVIEW
 */
abstract class DataAccessAPI extends AbstractEverVIEWModel implements IEverviewDataAccess {
    
    /**
     * Gives both constructors one shape: getIDataAccess calls it each time and does not care
     * whether the instance is fixed or looked up.
     */
    private final Callable<DataAccess> m_DataAccess;
    
    protected DataAccessAPI(DataAccess p_DataAccess) {
        // The instance is null-checked once here, and every later call returns that same object.
        m_DataAccess = Callables.returning(checkNotNull(p_DataAccess));
    }
    
    protected DataAccessAPI(final IDataModel p_DataModel) {
        // The model is asked on every call, not once, so each query sees whatever data access the
        // model holds at that moment. A null answer is caught later by getIDataAccess.
        m_DataAccess = new Callable<DataAccess>() {
            @Override
            public DataAccess call() throws Exception {
                return p_DataModel.getDataAccess();
            }
        };
    }
    
    /**
     * {@inheritDoc}
     */
    public Envelope2D getBoundingEnvelopeLatLon() {
        return getIDataAccess().getBoundingEnvelopeLatLon();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Envelope2D getBoundingEnvelopeNative() {
        return getIDataAccess().getBoundingEnvelopeNative();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Sector getBoundingSector() {
        Envelope env = getIDataAccess().getBoundingEnvelopeLatLon();
        // The lat-lon envelope is turned into a World Wind Sector; the native-CRS envelope is not
        // used here.
        return Sectors.toSector(env);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream<Integer> getCellIDs() {
        return getIDataAccess().getCellIDs();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinates) {
        CoordinateIndexPair ccai = getIDataAccess().getClosestCoordsAndIndices(p_Coordinates);
        return ccai;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCoordinatesAs1DJavaArray(Class< ? extends Number> p_WantType, Dim p_Axis) {
        return getIDataAccess().getCoordinatesAs1DJavaArray(p_WantType, p_Axis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CerpCRS getCRS() {
        // The native CRS is read through the CRS transformer, so it always matches the transformer
        // that getCRSTransformer returns.
        return getIDataAccess().getCRSTransformer().getNativeCerpCRS();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CRSTransformer getCRSTransformer() {
        return getIDataAccess().getCRSTransformer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataAccessType getDataAccessType() {
        DataAccessType dataAccessType = getIDataAccess().getDataAccessType();
        return dataAccessType;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Array getDataArray(int p_DateIndex) {
        checkNotNull(p_DateIndex, "argument cannot be null.");
        return getIDataAccess().getDataArray(p_DateIndex);
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
        checkNotNull(p_DateIndex, "%s %s", "Date index", "argument cannot be null.");
        checkNotNull(p_Origin, "%s %s", "Origin", "argument cannot be null.");
        checkNotNull(p_Size, "%s %s", "Size", "argument cannot be null.");
        return getIDataAccess().getDataArray(p_DateIndex, p_Origin, p_Size);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin) {
        checkNotNull(p_Origin, "%s %s", "Origin", "argument cannot be null.");
        // Only the origin is checked here; the date range is passed to the data access as given.
        return getIDataAccess().getDataArray(p_DateIndexRange, p_Origin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DimSpec getDataDimensions() {
        return getIDataAccess().getDataDimensions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<MAMath.MinMax> getDataRange() {
        return getIDataAccess().getDataRange();
    }
    
    public String getDatasetAlias(){
        return "";
    }
    
    public String getDataVariableName() {
        return getIDataAccess().getDataVariableName();
    }

    @Override
    public String getDateAsString(Integer p_DateIndex) {
        checkNotNull(p_DateIndex, "argument cannot be null.");
        return getIDataAccess().getDateAsString(p_DateIndex);
    }

    @Override
    public List<Integer> getDateIndexList() {
        return getIDataAccess().getDateIndexList();
    }

    @Override
    public List<Date> getDateListAsDates() {
        return getIDataAccess().getDateListAsDates();
    }

    @Override
    public List<String> getDateListAsStrings() {
        return getIDataAccess().getDateListAsStrings();
    }

    @Override
    public List<Date> getDateListInCommon(IEverviewDataModel p_AnotherModel){
        checkNotNull(p_AnotherModel, "argument cannot be null.");
        // The result keeps this model's date order and any duplicates, and keeps only dates the
        // other model also holds. For example, [Jan 1, Jan 2, Jan 3] against [Jan 3, Jan 1] gives
        // [Jan 1, Jan 3]. The other list goes into a hash set so each lookup is constant time.
        List<Date> theseDates = getIDataAccess().getDateListAsDates();
        Set<Date> thoseDates = Sets.newHashSet(p_AnotherModel.getDateListAsDates());
        List<Date> intersection = theseDates.stream()
                                            .filter(thoseDates::contains)
                                            .collect(Collectors.toList());
        return intersection;
    }

    @Override
    public Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep() {
        return getIDataAccess().getDateTimeStep();
    }

    @Override
    public String getFilePath() {
        // The dataset is opened only to read its location and is closed again by
        // try-with-resources, so each call costs one open. An IOException becomes an unchecked
        // RuntimeException after it is logged.
        try (NetcdfDataset nc = getIDataAccess().openNetcdfDataset()) {
            return nc.getLocation();
        } catch (IOException e) {
            String message = String.format("Unable to open dataset");
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public Comparable< ? > getFillValue() {
        return getIDataAccess().getFillValue();
    }

    @Override
    public Number getFillValueNumber() {
        return getIDataAccess().getFillValueNumber();
    }

    @Override
    public Optional<DimSpec> getGridIndex(Coordinate p_Coordinates) {
        checkNotNull(p_Coordinates, "argument cannot be null.");
        return getIDataAccess().getGridIndex(p_Coordinates);
    }
    
    @Override
    public DimSpec getGridIndexForCellID(int p_CellID) {
        return getIDataAccess().getGridIndexForCellID(p_CellID);
    }
    
    /**
     * The single route to the backing object for every other method. validateModel runs first,
     * then the supplier is called and a null result is rejected. Any exception from these steps,
     * including the null check's NullPointerException, is rethrown wrapped in a RuntimeException,
     * so callers never see a checked exception.
     */
    protected DataAccess getIDataAccess(){
        try{
            validateModel();
            return checkNotNull(m_DataAccess.call(),
                                "Data access object has not been initialized.");
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Coordinate> getLocationsForCell(DimSpec p_CellIndex) {
        checkNotNull(p_CellIndex, "argument cannot be null.");
        return getIDataAccess().getLocationsForCell(p_CellIndex);
    }

    @Override
    public NetcdfVarCreator.NcDataType getNcDataType() {
        return getIDataAccess().getNcDataType();
    }

    @Override
    public int getNumCells() {
        return getIDataAccess().getNumCells();
    }

    @Override
    public int getNumEdges() {
        return getIDataAccess().getNumEdges();
    }

    @Override
    public String getTimeVariableName() {
        return getIDataAccess().getTimeVariableName();
    }

    @Override
    public String getTimeVariableUnits() {
        return getIDataAccess().getTimeVariableUnits();
    }

    @Override
    public String getUnits() {
        return getIDataAccess().getUnits();
    }

    @Override
    public Number[] getValuesAt(DimSpec p_Index) {
        return getIDataAccess().getValuesAt(p_Index, null);
    }

    @Override
    public Number[] getValuesAt(DimSpec p_Index, int p_DateIndex, int p_NumDays) {
        return getIDataAccess().getValuesAt(p_Index, p_DateIndex, p_NumDays, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DateIndex) {
        return getIDataAccess().getValuesAt(p_Indices, p_DateIndex, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Number[] getValuesAt(List<DimSpec> p_Indices, ValueAggregationMethod p_ValueCalculationMethod) {
        // Covers every date: it starts at index 0 and spans the full length of the date index
        // list. With 10 dates, for example, this passes 0 and 10, and the values are combined with
        // the given aggregation method.
        return getIDataAccess().getValuesAt(p_Indices, 0,
                                            getIDataAccess().getDateIndexList().size(),
                                            p_ValueCalculationMethod, null);
    }

    @Override
    public List<Number> getXCoordinates() {
        return getIDataAccess().getXCoordinates();
    }

    @Override
    public String getXVariableName() {
        return getIDataAccess().getXVariableName();
    }

    @Override
    public String getXVariableUnits() {
        return getIDataAccess().getXVariableUnits();
    }

    @Override
    public List<Number> getYCoordinates() {
        return getIDataAccess().getYCoordinates();
    }

    @Override
    public String getYVariableName() {
        return getIDataAccess().getYVariableName();
    }

    @Override
    public String getYVariableUnits() {
        return getIDataAccess().getYVariableUnits();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasOverlappingCoordinates(IEverviewDataModel p_AnotherModel) {
        checkNotNull(p_AnotherModel, "argument cannot be null.");
        // contains is still false at the first test, so the first search always runs. The second
        // search runs only when the first finds nothing.
        boolean contains = false;
        List<Number> xCoordinates = getXCoordinates();
        List<Number> yCoordinates = getYCoordinates();
        List<Number> xCoordinates2 = p_AnotherModel.getXCoordinates();
        List<Number> yCoordinates2 = p_AnotherModel.getYCoordinates();
        // Coordinates are compared as doubles with Doubles.compare, so a match needs exact
        // equality. 2.0 matches 2 whatever the Number subtype, but 2.0000001 does not.
        Comparator<Number> xComp = new Comparator<Number>() {
            @Override
            public int compare(Number o1, Number o2) {
                return Doubles.compare(o1.doubleValue(), o2.doubleValue());
            }
        };
        // Binary search is only valid on sorted lists. Each list is searched with its comparator
        // flipped when its first value sorts after its last, so ascending and descending lists
        // both work. Unsorted lists can give wrong answers.
        Comparator<Number> yComp = Collections.reverseOrder(xComp);
        if (!contains) {
            // Tests whether the other grid's first x and first y both appear among this grid's
            // coordinates. For example, this x of [0,1,2,3] and another x of [2,3,4] match on 2.
            // An empty coordinate list makes get(0) throw IndexOutOfBoundsException.
            boolean foundFirst = Collections.binarySearch(xCoordinates, xCoordinates2.get(0),
                                                          orderOf(xCoordinates, xComp)) >= 0;
            boolean foundSecond = Collections.binarySearch(yCoordinates, yCoordinates2.get(0),
                                                           orderOf(yCoordinates, yComp)) >= 0;
            contains = foundFirst && foundSecond;
        }
        if (!contains) {
            // Repeats the test the other way round, looking for this grid's first corner values in
            // the other grid. This catches the case where this grid starts inside the other one.
            boolean foundFirst = Collections.binarySearch(xCoordinates2, xCoordinates.get(0),
                                                          orderOf(xCoordinates2, xComp)) >= 0;
            boolean foundSecond = Collections.binarySearch(yCoordinates2, yCoordinates.get(0),
                                                           orderOf(yCoordinates2, yComp)) >= 0;
            contains = foundFirst && foundSecond;
        }
        if (!contains) {
            return false;
        }        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasOverlappingLatLonEnvelopes(IEverviewDataModel p_AnotherModel){
        checkNotNull(p_AnotherModel, "argument cannot be null.");
        Envelope2D boundingEnvelopeLatLon = getBoundingEnvelopeLatLon();
        Envelope2D boundingEnvelopeLatLon2 = p_AnotherModel.getBoundingEnvelopeLatLon();
        BoundingBox bounds2 = null;
        try {
            // The other model's envelope is made into a BoundingBox in its own lat-lon CRS before
            // the intersection test. A failed transform ends the check with an unchecked
            // exception.
            bounds2 = boundingEnvelopeLatLon2.toBounds(p_AnotherModel.getCRSTransformer()
                                                                     .getLatLonCerpCRS()
                                                                     .getGeotoolsCRS());
        } catch (TransformException e) {
            throw new RuntimeException("Unable to transform bounds from other model.", e);
        }
        return boundingEnvelopeLatLon.intersects(bounds2);
    }
    
    /**
     * Returns the given comparator, reversed when the list's first value sorts after its last.
     */
    private static Comparator<Number> orderOf(List<Number> p_Coords, Comparator<Number> p_Comp) {
        boolean opposite = p_Coords.size() > 1
            && p_Comp.compare(p_Coords.get(0), p_Coords.get(p_Coords.size() - 1)) > 0;
        return opposite ? Collections.reverseOrder(p_Comp) : p_Comp;
    }
    
    /**
     * Return true if the other model's data has the same type as
     * this model's data, false otherwise.
     */
    private boolean hasSameDataType(IEverviewDataModel p_AnotherModel) {
        checkNotNull(p_AnotherModel, "argument cannot be null.");
        // The runtime class of the fill value stands in for the data type: a Float fill value
        // against a Double one counts as different. A null fill value makes getClass throw
        // NullPointerException.
        Class< ? > thisFillValueClass = getIDataAccess().getFillValue().getClass();
        Class< ? > thatFillValueClass = p_AnotherModel.getFillValue().getClass();
        return thisFillValueClass.equals(thatFillValueClass);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSameDataTypeAndUnits(IEverviewDataModel p_AnotherModel) {
        checkNotNull(p_AnotherModel, "argument cannot be null.");
        Boolean sameDataType = hasSameDataType(p_AnotherModel);
        Boolean sameUnits = false;
        if (!sameDataType) {
            return false;
        } else {
            // Two null units count as equal. If only this model's units are null, the result is
            // false. Otherwise String.equals decides, so a case difference such as "m" against "M"
            // counts as different.
            sameUnits = (getIDataAccess().getUnits() == null && p_AnotherModel.getUnits() == null)
                || (getIDataAccess().getUnits() != null
                    && getIDataAccess().getUnits().equals(p_AnotherModel.getUnits()));
            if(!sameUnits) {
                return false;                
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean hasTemporalData() {
        return getIDataAccess().hasTemporalData();
    }

    @Override
    public boolean hasXCoordsAscending() {
        return getIDataAccess().hasXCoordsAscending();
    }

    @Override
    public boolean hasYCoordsAscending() {
        return getIDataAccess().hasYCoordsAscending();
    }

    @Override
    public boolean isMissingValue(Number p_Value) {
        return getIDataAccess().isMissingValue(p_Value);
    }

    @Override
    public GeometryQuery newGeometryQuery() {
        return getIDataAccess().newGeometryQuery();
    }

    @Override
    public NetcdfFile openNetcdfFile() throws IOException {
        // The returned dataset stays open; unlike getFilePath, nothing here closes it, so the
        // caller owns it and must close it.
        return getIDataAccess().openNetcdfDataset();
    }

    @Override
    public void setClosestCoordinatesAndIndices(Geometry p_Geometry, GeometryType p_Type,
                                                List<DimSpec> p_SavedIndices,
                                                List<Coordinate> p_SavedCoords) throws Exception {
        checkNotNull(p_Geometry, "%s %s", "Geometry", "argument cannot be null.");
        checkNotNull(p_Type, "%s %s", "Type", "argument cannot be null.");
        checkNotNull(p_SavedIndices, "%s %s", "Indices", "argument cannot be null.");
        checkNotNull(p_SavedCoords, "%s %s", "Coordinates", "argument cannot be null.");
        // No progress monitor is passed. Results are added to the caller's p_SavedIndices and
        // p_SavedCoords lists, not returned.
        Optional<? extends IProgressMonitor> monitor = Optional.empty();
        IdentifyObjects.setCoordinateIndexPairs(getIDataAccess(), p_Geometry, p_Type,
                                                monitor, p_SavedIndices, p_SavedCoords);
    }

    @Override
    public String toString() {
        // The string is built through getIDataAccess, so toString can throw the same
        // RuntimeException as any data query.
        return MoreObjects.toStringHelper(this)
                          .add("dataAccess", getIDataAccess())
                          .toString();
    }
    
}
