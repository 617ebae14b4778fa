/*
 * Opens the NetCDF file once in the constructor and keeps it for every read. It resolves the data
 * variable, an optional rank-one time axis with its dates, the date indices in use, the fill and
 * missing values, the CRS and an optional data range. Each read builds a full-rank origin/shape
 * section: the time slot comes from a file time index, the subclass fills the spatial slots
 * through setSpatialSection, and read drops unwanted length-one dimensions. A value series is read
 * once per grid index and then picked by date position through the date index list.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.FactoryException;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * What all data accesses share: the file and data variable, its time axis and dates, fill value,
 * units, CRS and data range, and reading values through the time axis. Subclasses say how grid
 * indices map onto the variable's spatial dimensions.
 */
public abstract class DataAccessImpl implements DataAccess {

    protected static final Logger log = Logger.getLogger(DataAccessImpl.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected final String m_FilePath;
    protected final String m_DataVariableName;
    /** Kept open for the reads; reads are synchronized on it. */
    protected final NetcdfFile m_File;
    protected final Variable m_DataVariable;

    private final Variable m_TimeVariable;
    /** Index of the time dimension in the data variable, or -1. */
    protected final int m_TimeDimensionIndex;
    /**
     * Holds a date for every file time index, so it is indexed by file time index, not by date
     * position; it is empty without a time axis.
     */
    private final Date[] m_Dates;
    /**
     * The file time indices in use, in the given order; a date position is an index into this
     * list.
     */
    private final ImmutableList<Integer> m_DateIndices;
    private final Number m_FillValue;
    private final Number m_MissingValue;
    private final NcDataType m_NcDataType;
    private final CerpCRS m_CRS;
    /**
     * Built lazily by getCRSTransformer under the instance lock.
     */
    private CRSTransformer m_CRSTransformer;
    /**
     * Never null: it is always an Optional, set from the constructor argument or by setDataRange.
     */
    private Optional<MAMath.MinMax> m_DataRange;

    protected DataAccessImpl(String p_FilePath, String p_DataVariableName, Integer[] p_DateIndices,
                             MAMath.MinMax p_MinMax) throws IOException {
        m_FilePath = Preconditions.checkNotNull(p_FilePath, "File path required.");
        m_DataVariableName = Preconditions.checkNotNull(p_DataVariableName, "Variable name required.");
        // The file stays open for the object's whole life; the two failure paths below close it
        // before throwing so no handle is left open.
        m_File = NetcdfDataset.openFile(p_FilePath, null);
        m_DataVariable = m_File.findVariable(p_DataVariableName);
        if (m_DataVariable == null) {
            m_File.close();
            throw new IllegalArgumentException("No variable " + p_DataVariableName + " in " + p_FilePath);
        }
        Variable timeVariable = NetcdfVarReader.getTimeVariable(m_File, p_DataVariableName);
        int timeDim = -1;
        Date[] dates = new Date[0];
        // Only a one-dimensional time variable counts. The data variable's time dimension is found
        // by that variable's dimension name, which gives -1 when the data variable lacks it.
        if (timeVariable != null && timeVariable.getRank() == 1) {
            timeDim = m_DataVariable.findDimensionIndex(NetcdfUtil.getName(timeVariable.getDimension(0)));
            try {
                dates = NetcdfVarReader.getDates(m_File, NetcdfUtil.getName(timeVariable));
            } catch (Exception e) {
                log.warn("Unable to read dates of " + NetcdfUtil.getName(timeVariable), e);
                timeDim = -1;
            }
        }
        // The time variable, index and dates are set only together, so hasTemporalData is true
        // only when the dates were read.
        m_TimeVariable = timeDim >= 0 ? timeVariable : null;
        m_TimeDimensionIndex = timeDim;
        m_Dates = timeDim >= 0 ? dates : new Date[0];

        // Without a time axis there is one virtual time index, so the default list is [0] and
        // reads use time 0.
        int timeCount = timeDim >= 0 ? m_DataVariable.getShape(timeDim) : 1;
        List<Integer> indices = new ArrayList<>();
        // Null means every file time index; for example, a time dimension of length 4 gives [0, 1,
        // 2, 3].
        if (p_DateIndices == null) {
            for (int i = 0; i < timeCount; i++) {
                indices.add(i);
            }
        } else {
            // Each given index must lie in [0, timeCount), and a null element fails the check;
            // duplicates and order are kept as given.
            for (Integer index : p_DateIndices) {
                Preconditions.checkArgument(index != null && index >= 0 && index < timeCount,
                                            "Date index %s out of range [0, %s)", index, timeCount);
                indices.add(index);
            }
        }
        m_DateIndices = ImmutableList.copyOf(indices);

        m_FillValue = NetcdfVarReader.getFillValue(m_DataVariable);
        Attribute missing = m_DataVariable.findAttribute("missing_value");
        // A string missing_value attribute is ignored, which leaves only the fill value and NaN as
        // missing markers.
        m_MissingValue = missing != null && !missing.isString() ? missing.getNumericValue() : null;
        m_NcDataType = NcDataType.fromDataType(m_DataVariable.getDataType());
        try {
            m_CRS = CerpCRSFactory.getCerpCRS(m_File, p_DataVariableName);
        } catch (FactoryException e) {
            m_File.close();
            throw new IllegalArgumentException("No supported CRS for " + p_DataVariableName, e);
        }
        m_DataRange = Optional.ofNullable(p_MinMax);
    }

    @Override
    public NetcdfDataset openNetcdfDataset() throws IOException {
        return NetcdfDataset.openDataset(m_FilePath);
    }

    @Override
    public String getDataVariableName() {
        return m_DataVariableName;
    }

    @Override
    public String getUnits() {
        return m_DataVariable.getUnitsString();
    }

    @Override
    public String getTimeVariableName() {
        return m_TimeVariable == null ? null : NetcdfUtil.getName(m_TimeVariable);
    }

    @Override
    public String getTimeVariableUnits() {
        return m_TimeVariable == null ? null : m_TimeVariable.getUnitsString();
    }

    @Override
    public CerpCRS getCRS() {
        return m_CRS;
    }

    @Override
    public synchronized CRSTransformer getCRSTransformer() {
        if (m_CRSTransformer == null) {
            m_CRSTransformer = new CRSTransformer(m_CRS);
        }
        return m_CRSTransformer;
    }

    /** The lat/lon envelope of the native envelope (its border sampled and transformed). */
    @Override
    public Envelope2D getBoundingEnvelopeLatLon() {
        // Samples 21 evenly spaced points along each edge of the native box, corners included, for
        // 84 transforms in all. A straight native edge can curve in lat/lon, and sampling catches
        // extremes that the corners alone would miss. For example, native x from 0 to 1000 gives
        // sample x values 0, 50, ..., 1000. A point that fails to transform throws
        // IllegalArgumentException.
        double[] bounds = getNativeBounds();
        CRSTransformer transformer = getCRSTransformer();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        int steps = 20;
        for (int i = 0; i <= steps; i++) {
            double fx = bounds[0] + (bounds[2] - bounds[0]) * i / steps;
            double fy = bounds[1] + (bounds[3] - bounds[1]) * i / steps;
            for (Coordinate c : new Coordinate[] {new Coordinate(fx, bounds[1]), new Coordinate(fx, bounds[3]),
                new Coordinate(bounds[0], fy), new Coordinate(bounds[2], fy)}) {
                Coordinate latLon = transformer.nativeToLatLonCoordinate(c);
                minX = Math.min(minX, latLon.x);
                maxX = Math.max(maxX, latLon.x);
                minY = Math.min(minY, latLon.y);
                maxY = Math.max(maxY, latLon.y);
            }
        }
        // Width and height are the extents of the sampled lat/lon points, expressed in the lat/lon
        // CRS.
        return new Envelope2D(transformer.getLatLonCerpCRS().getGeotoolsCRS(), minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Envelope2D getBoundingEnvelopeNative() {
        double[] bounds = getNativeBounds();
        return new Envelope2D(m_CRS.getGeotoolsCRS(), bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    /** Native {minX, minY, maxX, maxY} of the grid. */
    protected abstract double[] getNativeBounds();

    @Override
    public ImmutableList<Integer> getDateIndexList() {
        return m_DateIndices;
    }

    @Override
    public boolean hasTemporalData() {
        return m_TimeDimensionIndex >= 0;
    }

    /** The dates of the date indices in use (empty without a time axis). */
    @Override
    public ImmutableList<Date> getDateListAsDates() {
        if (!hasTemporalData()) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<Date> dates = ImmutableList.builder();
        // Each date index is looked up in m_Dates, so duplicate indices give duplicate dates.
        for (Integer index : m_DateIndices) {
            dates.add(m_Dates[index]);
        }
        return dates.build();
    }

    /** One string per date index (each empty without a time axis), as getDateAsString gives them. */
    @Override
    public ImmutableList<String> getDateListAsStrings() {
        ImmutableList.Builder<String> strings = ImmutableList.builder();
        // One entry per date position, so this list always lines up with getDateIndexList.
        for (int position = 0; position < m_DateIndices.size(); position++) {
            strings.add(getDateAsString(position));
        }
        return strings.build();
    }

    /**
     * The UTC date at the position in the date index list (as the viewer's current date index) as
     * "yyyy-MM-dd HH:mm:ss"; empty without a time axis.
     */
    @Override
    public String getDateAsString(int p_DatePosition) {
        if (!hasTemporalData()) {
            return "";
        }
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe. A position outside the date index list throws
        // IndexOutOfBoundsException.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(m_Dates[m_DateIndices.get(p_DatePosition)]);
    }

    /** The step between the dates in use, when they are evenly spaced in one unit. */
    @Override
    public Optional<NcTimeStep> getDateTimeStep() {
        List<Date> dates = getDateListAsDates();
        if (dates.size() < 2) {
            return Optional.empty();
        }
        // First tries a fixed millisecond spacing and picks the largest unit that divides it. For
        // example, a 6-hour spacing is 21,600,000 ms, which is not a multiple of a day but is a
        // multiple of an hour, so it gives hours.
        long step = dates.get(1).getTime() - dates.get(0).getTime();
        boolean even = true;
        for (int i = 2; i < dates.size() && even; i++) {
            even = dates.get(i).getTime() - dates.get(i - 1).getTime() == step;
        }
        if (even) {
            if (step % (24L * 3600 * 1000) == 0) {
                return Optional.of(NcTimeStep.days);
            } else if (step % (3600L * 1000) == 0) {
                return Optional.of(NcTimeStep.hours);
            } else if (step % (60L * 1000) == 0) {
                return Optional.of(NcTimeStep.minutes);
            } else if (step % 1000 == 0) {
                return Optional.of(NcTimeStep.seconds);
            }
            return Optional.empty();
        }
        // Uneven spacing may still be calendar months. For example, 15 Jan, 15 Feb and 15 Mar are
        // 31 and 28 days apart but one month each, which gives months; a constant step of 12
        // months gives years.
        int monthStep = monthsBetween(dates.get(0), dates.get(1));
        for (int i = 2; i < dates.size(); i++) {
            if (monthsBetween(dates.get(i - 1), dates.get(i)) != monthStep) {
                return Optional.empty();
            }
        }
        if (monthStep > 0 && monthStep % 12 == 0) {
            return Optional.of(NcTimeStep.years);
        }
        return monthStep > 0 ? Optional.of(NcTimeStep.months) : Optional.empty();
    }

    /** Whole months from one date to the next when they fall on the same day and time; else -1. */
    private static int monthsBetween(Date p_From, Date p_To) {
        // Both calendars use UTC, so the month arithmetic matches the UTC dates that
        // getDateAsString formats.
        Calendar from = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        from.setTime(p_From);
        Calendar to = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        to.setTime(p_To);
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH)
            - from.get(Calendar.MONTH);
        // Adding the month difference back and comparing instants rejects pairs that differ in day
        // or time. For example, 10 Jan to 12 Feb counts 1 month but lands on 10 Feb, so the result
        // is -1.
        from.add(Calendar.MONTH, months);
        return from.getTimeInMillis() == to.getTimeInMillis() ? months : -1;
    }

    @Override
    public Comparable<?> getFillValue() {
        return (Comparable<?>) m_FillValue;
    }

    @Override
    public Number getFillValueNumber() {
        return m_FillValue;
    }

    /** True for null, NaN, the fill value and the missing_value. */
    @Override
    public boolean isMissingValue(Number p_Value) {
        // NaN is checked first because NaN never equals anything, so the comparisons below could
        // not catch it.
        if (p_Value == null || Double.isNaN(p_Value.doubleValue())) {
            return true;
        }
        double value = p_Value.doubleValue();
        // Values are compared as doubles, so an integer fill of -9999 matches a float value of
        // -9999.0.
        return value == m_FillValue.doubleValue()
            || (m_MissingValue != null && value == m_MissingValue.doubleValue());
    }

    @Override
    public NetcdfVarCreator.NcDataType getNcDataType() {
        return m_NcDataType;
    }

    @Override
    public synchronized Optional<MAMath.MinMax> getDataRange() {
        return m_DataRange;
    }

    /**
     * Shares the instance lock with getDataRange. Optional.empty() clears the range, and null is
     * rejected.
     */
    public synchronized void setDataRange(Optional<MAMath.MinMax> p_DataRange) {
        m_DataRange = Preconditions.checkNotNull(p_DataRange, "argument cannot be null.");
    }

    /** Index of the time dimension in the data variable, or -1 without one. */
    public int getTimeDimensionIndex() {
        return m_TimeDimensionIndex;
    }

    /** Indices of the data variable's dimensions that grid indices address, in variable order. */
    protected abstract int[] getSpatialDimensionIndices();

    /** Sets the section origin and shape of the spatial dimensions for a grid block. */
    protected abstract void setSpatialSection(DimSpec p_Origin, DimSpec p_Size, int[] p_SectionOrigin,
                                              int[] p_SectionShape);

    /** Reads a section of the data variable, dropping the dimensions not in p_Keep. */
    protected Array read(int[] p_Origin, int[] p_Shape, int... p_Keep) {
        Array array;
        // Reads are serialized on the file because one open NetcdfFile serves every caller.
        synchronized (m_File) {
            try {
                array = m_DataVariable.read(p_Origin, p_Shape);
            } catch (IOException | InvalidRangeException e) {
                throw new IllegalArgumentException(String.format("Unable to read %s at %s size %s",
                    m_DataVariableName, Arrays.toString(p_Origin), Arrays.toString(p_Shape)), e);
            }
        }
        // Walks the dimensions from last to first so that reducing one does not shift the indices
        // of those still to be checked. A length-one dimension is dropped unless it is listed in
        // p_Keep; for example, shape {1,1,1} with nothing kept gives a scalar, read with
        // getObject(0).
        for (int dim = p_Shape.length - 1; dim >= 0; dim--) {
            boolean keep = false;
            for (int kept : p_Keep) {
                keep |= kept == dim;
            }
            if (!keep && array.getShape()[dim] == 1) {
                array = array.reduce(dim);
            }
        }
        return array;
    }

    private int[][] section(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
        int rank = m_DataVariable.getRank();
        int[] origin = new int[rank];
        int[] shape = new int[rank];
        // Every dimension starts as a single element at index 0, so any dimension other than time
        // and the spatial ones reads only its first entry.
        Arrays.fill(shape, 1);
        if (m_TimeDimensionIndex >= 0) {
            // Without a time axis the date index argument is ignored.
            origin[m_TimeDimensionIndex] = p_DateIndex;
        }
        setSpatialSection(p_Origin, p_Size, origin, shape);
        return new int[][] {origin, shape};
    }

    @Override
    public Array getDataArray(int p_DateIndex) {
        // Passes a null origin and size to setSpatialSection for the whole-grid read.
        return getDataArray(p_DateIndex, null, null);
    }

    @Override
    public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
        int[][] section = section(p_DateIndex, p_Origin, p_Size);
        // The spatial dimensions are kept even at length one, so a one-row block stays
        // two-dimensional while the time dimension is dropped.
        return read(section[0], section[1], getSpatialDimensionIndices());
    }

    @Override
    public Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin) {
        Preconditions.checkNotNull(p_Origin, "argument cannot be null.");
        // Builds the section at time index 0 as a template; the time slot is widened below when a
        // time axis exists.
        int[][] section = section(0, p_Origin, null);
        if (m_TimeDimensionIndex < 0) {
            // Without a time axis every length-one dimension is dropped, which leaves the single
            // value.
            return read(section[0], section[1]);
        }
        int count = m_DataVariable.getShape(m_TimeDimensionIndex);
        // Converts the range bounds to inclusive indices: closedOpen(2, 5) gives first 2 and last
        // 4, and an unbounded side runs to the file's first or last time index.
        int first = p_DateIndexRange.hasLowerBound() ? p_DateIndexRange.lowerEndpoint()
            + (p_DateIndexRange.lowerBoundType() == BoundType.OPEN ? 1 : 0) : 0;
        int last = p_DateIndexRange.hasUpperBound() ? p_DateIndexRange.upperEndpoint()
            - (p_DateIndexRange.upperBoundType() == BoundType.OPEN ? 1 : 0) : count - 1;
        // Both ends are clamped to the file's time dimension; a range wholly outside it, or an
        // empty one, fails the check below.
        first = Math.max(0, first);
        last = Math.min(count - 1, last);
        Preconditions.checkArgument(first <= last, "Empty date index range %s", p_DateIndexRange);
        section[0][m_TimeDimensionIndex] = first;
        section[1][m_TimeDimensionIndex] = last - first + 1;
        // Only the time dimension is kept, so the result is indexed by file time index even when a
        // single date is read.
        return read(section[0], section[1], m_TimeDimensionIndex);
    }

    /** The value at a grid index for every file time index. */
    private Array readSeries(DimSpec p_Index) {
        // Range.all() reads the full time dimension so that callers can pick any date index from
        // one read.
        return getDataArray(Range.<Integer>all(), p_Index);
    }

    private static boolean isCanceled(IProgressMonitor p_Monitor) {
        return p_Monitor != null && p_Monitor.isCanceled();
    }

    @Override
    public Number[] getValuesAt(DimSpec p_Index, IProgressMonitor p_Monitor) {
        return getValuesAt(p_Index, 0, m_DateIndices.size(), p_Monitor);
    }

    @Override
    public Number[] getValuesAt(DimSpec p_Index, int p_DatePosition, int p_NumDays, IProgressMonitor p_Monitor) {
        Preconditions.checkNotNull(p_Index, "argument cannot be null.");
        // For example, date indices [0, 2, 4] with position 1 and p_NumDays 5 give end 3, so two
        // values are returned, at file times 2 and 4. A start past the end of the list gives an
        // empty array.
        int end = Math.min(m_DateIndices.size(), p_DatePosition + p_NumDays);
        Array series = readSeries(p_Index);
        Number[] values = new Number[Math.max(0, end - p_DatePosition)];
        // Cancellation stops the loop and leaves the remaining entries null.
        for (int i = p_DatePosition; i < end && !isCanceled(p_Monitor); i++) {
            // Without a time axis the series holds its single value at position 0.
            int time = hasTemporalData() ? m_DateIndices.get(i) : 0;
            values[i - p_DatePosition] = (Number) series.getObject(time);
        }
        return values;
    }

    @Override
    public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DatePosition, IProgressMonitor p_Monitor) {
        Preconditions.checkNotNull(p_Indices, "argument cannot be null.");
        // The date position is converted to a file time index once, and each grid index is then
        // read as its own one-point section.
        int time = m_DateIndices.get(p_DatePosition);
        Number[] values = new Number[p_Indices.size()];
        for (int i = 0; i < values.length && !isCanceled(p_Monitor); i++) {
            // Native (file order) indices, read without getDataArray's north-to-south rows.
            int[][] section = section(time, p_Indices.get(i), unitSize(p_Indices.get(i)));
            values[i] = (Number) read(section[0], section[1]).getObject(0);
        }
        return values;
    }

    /**
     * Each value is the combination (by the method) of the non-missing values of all the indices
     * at one date; a date with no such value gets the fill value.
     */
    @Override
    public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DatePosition, int p_NumDays,
                                ValueAggregationMethod p_Method, IProgressMonitor p_Monitor) {
        Preconditions.checkNotNull(p_Indices, "argument cannot be null.");
        Preconditions.checkNotNull(p_Method, "argument cannot be null.");
        int end = Math.min(m_DateIndices.size(), p_DatePosition + p_NumDays);
        int count = Math.max(0, end - p_DatePosition);
        double[] sums = new double[count];
        int[] counts = new int[count];
        // Each index's whole series is read once, and its values at the requested dates are added
        // to per-date sums and counts. Cancellation stops adding indices, so the result covers
        // only the indices read so far.
        for (DimSpec index : p_Indices) {
            if (isCanceled(p_Monitor)) {
                break;
            }
            Array series = readSeries(index);
            for (int i = 0; i < count; i++) {
                int time = hasTemporalData() ? m_DateIndices.get(p_DatePosition + i) : 0;
                Number value = (Number) series.getObject(time);
                if (!isMissingValue(value)) {
                    sums[i] += value.doubleValue();
                    counts[i]++;
                }
            }
        }
        Number[] values = new Number[count];
        for (int i = 0; i < count; i++) {
            switch (p_Method) {
                case AVERAGE:
                    // For example, values 2, fill and 4 at one date give a sum of 6 and a count of
                    // 2, so 3.0. AVERAGE is the only method handled; any other throws.
                    values[i] = counts[i] == 0 ? m_FillValue : (Number) (sums[i] / counts[i]);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled aggregation " + p_Method);
            }
        }
        return values;
    }

    /** A one-point block size of the same kind as the index. */
    protected static DimSpec unitSize(DimSpec p_Index) {
        // Used as the block size when a single grid index is read.
        return p_Index.getType() == DataAccessType.UNSTRUCTURED_GRID ? DimSpec.cell(1) : DimSpec.xy(1, 1);
    }

    /** A primitive (or boxed) array of the wanted type holding the values. */
    protected static Object toJavaArray(List<Number> p_Values, Class<? extends Number> p_WantType) {
        int n = p_Values.size();
        // Supports primitive double, float, long and int and boxed Double and Float; any other
        // type, including boxed Long or Integer, throws. Conversion uses the Number methods, so
        // 2.9 becomes 2 for int.
        if (p_WantType == double.class) {
            double[] array = new double[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).doubleValue();
            }
            return array;
        } else if (p_WantType == float.class) {
            float[] array = new float[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).floatValue();
            }
            return array;
        } else if (p_WantType == long.class) {
            long[] array = new long[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).longValue();
            }
            return array;
        } else if (p_WantType == int.class) {
            int[] array = new int[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).intValue();
            }
            return array;
        } else if (p_WantType == Double.class) {
            Double[] array = new Double[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).doubleValue();
            }
            return array;
        } else if (p_WantType == Float.class) {
            Float[] array = new Float[n];
            for (int i = 0; i < n; i++) {
                array[i] = p_Values.get(i).floatValue();
            }
            return array;
        }
        throw new IllegalArgumentException("Unsupported coordinate array type " + p_WantType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("file", m_FilePath).add("variable", m_DataVariableName)
                          .toString();
    }
}
