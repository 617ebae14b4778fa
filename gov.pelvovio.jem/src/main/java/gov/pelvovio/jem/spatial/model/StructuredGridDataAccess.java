/*
 * Reads a data variable laid out on separate 1-D x and y coordinate axes in a NetCDF file, and
 * answers the grid questions of DataAccessImpl: coordinates, bounds, data blocks, index lookup,
 * cell rectangles and cell geometries. The constructor finds the axis variables and checks the
 * layout with isStructured. It then records which data dimensions the axes run along and reads
 * both axes into arrays that the other methods share. getDataArray presents blocks with rows north
 * to south, flipping y when the file stores it ascending and padding blocks that reach past the
 * grid with the fill value. Points, lines and areas map to grid points through getGridIndex and a
 * point-in-area scan.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * A data variable on a grid of 1-D x and y coordinate axes (grid points at cell centres).
 * Grid indices are x/y indices of the file. The cell of a grid point is the rectangle half way to
 * its neighbours; cell IDs number the cells row by row (id = y * nx + x).
 */
public class StructuredGridDataAccess extends DataAccessImpl {

    private final Variable m_XVariable;
    private final Variable m_YVariable;
    /**
     * Positions of the x and y axes among the data variable's dimensions. These positions place
     * the origin and shape entries and decide which array axis is flipped or filled.
     */
    private final int m_XDimensionIndex;
    private final int m_YDimensionIndex;
    /** x and y coordinates in file order. */
    private final double[] m_X;
    private final double[] m_Y;
    /**
     * Boxed copies are built once, so the coordinate getters hand out the same immutable lists
     * each time.
     */
    private final ImmutableList<Number> m_XList;
    /**
     * Holds the y values reversed when the axis ascends (judged by first against last value),
     * otherwise in file order.
     */
    private final ImmutableList<Number> m_YListDescending;

    public StructuredGridDataAccess(String p_FilePath, String p_DataVariableName, Integer[] p_DateIndices,
                                    MAMath.MinMax p_MinMax) throws IOException {
        super(p_FilePath, p_DataVariableName, p_DateIndices, p_MinMax);
        m_XVariable = NetcdfVarReader.getXVariable(m_File, p_DataVariableName);
        m_YVariable = NetcdfVarReader.getYVariable(m_File, p_DataVariableName);
        // isStructured repeats the axis lookup and rejects missing or non-1-D axes, so this check
        // must pass before getDimension(0) is used below.
        Preconditions.checkArgument(isStructured(m_File, p_DataVariableName),
                                    "%s has no 1-D x and y coordinate axes", p_DataVariableName);
        // By the checked layout, both positions are non-negative and different.
        m_XDimensionIndex = m_DataVariable.findDimensionIndex(NetcdfUtil.getName(m_XVariable.getDimension(0)));
        m_YDimensionIndex = m_DataVariable.findDimensionIndex(NetcdfUtil.getName(m_YVariable.getDimension(0)));
        // Each axis is read once into a double array, and all index and geometry methods work on
        // these arrays.
        m_X = (double[]) m_XVariable.read().get1DJavaArray(double.class);
        m_Y = (double[]) m_YVariable.read().get1DJavaArray(double.class);
        List<Number> x = new ArrayList<>();
        for (double value : m_X) {
            x.add(value);
        }
        List<Number> y = new ArrayList<>();
        for (double value : m_Y) {
            y.add(value);
        }
        m_XList = ImmutableList.copyOf(x);
        // Example: y of [10, 20, 30] ascends and is stored as [30, 20, 10], while [30, 20, 10] is
        // stored as is.
        m_YListDescending = ImmutableList.copyOf(hasYCoordsAscending() ? Lists.reverse(y) : y);
    }

    /** True when the variable has 1-D x and y coordinate variables along two of its dimensions. */
    public static boolean isStructured(NetcdfFile p_File, String p_DataVariableName) {
        Variable dataVariable = p_File.findVariable(p_DataVariableName);
        Variable x = NetcdfVarReader.getXVariable(p_File, p_DataVariableName);
        Variable y = NetcdfVarReader.getYVariable(p_File, p_DataVariableName);
        // A missing data or axis variable, or an axis of any rank but 1, means not structured.
        if (dataVariable == null || x == null || y == null || x.getRank() != 1 || y.getRank() != 1) {
            return false;
        }
        int xDim = dataVariable.findDimensionIndex(NetcdfUtil.getName(x.getDimension(0)));
        int yDim = dataVariable.findDimensionIndex(NetcdfUtil.getName(y.getDimension(0)));
        // findDimensionIndex gives -1 for a name the variable lacks, so both axes must lie along
        // distinct dimensions of the data variable.
        return xDim >= 0 && yDim >= 0 && xDim != yDim;
    }

    @Override
    public DataAccessType getDataAccessType() {
        return DataAccessType.STRUCTURED_GRID;
    }

    public int getXDimensionIndex() {
        return m_XDimensionIndex;
    }

    public int getYDimensionIndex() {
        return m_YDimensionIndex;
    }

    @Override
    public String getXVariableName() {
        return NetcdfUtil.getName(m_XVariable);
    }

    @Override
    public String getXVariableUnits() {
        return m_XVariable.getUnitsString();
    }

    @Override
    public String getYVariableName() {
        return NetcdfUtil.getName(m_YVariable);
    }

    @Override
    public String getYVariableUnits() {
        return m_YVariable.getUnitsString();
    }

    /** x coordinates in file order. */
    @Override
    public List<Number> getXCoordinates() {
        return m_XList;
    }

    /** y coordinates north to south. */
    @Override
    public List<Number> getYCoordinates() {
        return m_YListDescending;
    }

    @Override
    public Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_WantType, Dim p_Axis) {
        switch (p_Axis) {
            case X:
                return toJavaArray(m_XList, p_WantType);
            case Y:
                // File order, the order of the native y indices (callers flip a found index for
                // getDataArray when y ascends).
                return toJavaArray(hasYCoordsAscending() ? Lists.reverse(m_YListDescending) : m_YListDescending,
                                   p_WantType);
            default:
                throw new IllegalArgumentException("No coordinates for axis " + p_Axis);
        }
    }

    @Override
    public boolean hasXCoordsAscending() {
        // Only the ends are compared. An axis of 0 or 1 point counts as ascending, and [3, 1] or
        // equal ends count as not ascending.
        return m_X.length < 2 || m_X[m_X.length - 1] > m_X[0];
    }

    @Override
    public boolean hasYCoordsAscending() {
        return m_Y.length < 2 || m_Y[m_Y.length - 1] > m_Y[0];
    }

    /** The absolute spacing of the x and y axes (from their first two points). */
    public Coordinate getCellSize() {
        return new Coordinate(spacing(m_X), spacing(m_Y));
    }

    private static double spacing(double[] p_Axis) {
        // Only the first gap is used. An irregular axis such as [0, 1, 5] gives 1, and an axis
        // with fewer than 2 points gives 0.
        return p_Axis.length < 2 ? 0 : Math.abs(p_Axis[1] - p_Axis[0]);
    }

    @Override
    protected double[] getNativeBounds() {
        // Bounds reach half a spacing past the outermost points, in the order minX, minY, maxX,
        // maxY. Example: x of [0, 10, 20] spans -5 to 25. With one point, the spacing is 0 and the
        // bound shrinks to that point.
        double halfX = spacing(m_X) / 2;
        double halfY = spacing(m_Y) / 2;
        return new double[] {min(m_X) - halfX, min(m_Y) - halfY, max(m_X) + halfX, max(m_Y) + halfY};
    }

    private static double min(double[] p_Values) {
        // Starting at +infinity means an empty axis yields +infinity (and max yields -infinity).
        double min = Double.POSITIVE_INFINITY;
        for (double value : p_Values) {
            min = Math.min(min, value);
        }
        return min;
    }

    private static double max(double[] p_Values) {
        double max = Double.NEGATIVE_INFINITY;
        for (double value : p_Values) {
            max = Math.max(max, value);
        }
        return max;
    }

    @Override
    public DimSpec getDataDimensions() {
        // A size spec (nx by ny), not an index.
        return DimSpec.xy(m_X.length, m_Y.length);
    }

    @Override
    protected int[] getSpatialDimensionIndices() {
        // x first, then y, matching Dim.toIndex.
        return new int[] {m_XDimensionIndex, m_YDimensionIndex};
    }

    @Override
    protected void setSpatialSection(DimSpec p_Origin, DimSpec p_Size, int[] p_SectionOrigin, int[] p_SectionShape) {
        // Null origin selects the whole grid. Only the shape entries are set, and the origin
        // entries stay as the caller filled them.
        if (p_Origin == null) {
            p_SectionShape[m_XDimensionIndex] = m_X.length;
            p_SectionShape[m_YDimensionIndex] = m_Y.length;
            return;
        }
        // A cell spec is refused because its y() would repeat its x().
        Preconditions.checkArgument(p_Origin.getType() == DataAccessType.STRUCTURED_GRID,
                                    "Not an x/y index: %s", p_Origin);
        p_SectionOrigin[m_XDimensionIndex] = p_Origin.x();
        p_SectionOrigin[m_YDimensionIndex] = p_Origin.y();
        // A null size selects a single point.
        p_SectionShape[m_XDimensionIndex] = p_Size == null ? 1 : p_Size.x();
        p_SectionShape[m_YDimensionIndex] = p_Size == null ? 1 : p_Size.y();
    }

    /**
     * Blocks are addressed and returned with rows north to south, like getYCoordinates (the order
     * the viewer's images and tables draw in): where the file's y ascends, block row r at origin y
     * is file row ny - 1 - (y + r).
     */
    @Override
    public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
        // Only blocks that overrun the far x or y edge go to padding; an origin below 0 does not
        // take this path.
        if (p_Origin != null && p_Size != null
            && (p_Origin.x() + p_Size.x() > m_X.length || p_Origin.y() + p_Size.y() > m_Y.length)) {
            return getPaddedDataArray(p_DateIndex, p_Origin, p_Size);
        }
        // A descending y axis already runs north to south, and a single row needs no flip, so the
        // base reads rows as asked.
        if (!hasYCoordsAscending() || m_Y.length < 2) {
            return super.getDataArray(p_DateIndex, p_Origin, p_Size);
        }
        // Defaults mirror setSpatialSection: no origin means the whole grid, and no size means one
        // point.
        DimSpec origin = p_Origin == null ? DimSpec.xy(0, 0) : p_Origin;
        DimSpec size = p_Origin == null ? DimSpec.xy(m_X.length, m_Y.length)
            : p_Size == null ? DimSpec.xy(1, 1) : p_Size;
        // Converts the north-to-south origin into file rows. Example: ny = 10, origin y = 2 and
        // height 3 read file rows 5 to 7. After the flip, block row 0 is file row 7 = 10 - 1 - (2
        // + 0).
        Array array = super.getDataArray(p_DateIndex,
            DimSpec.xy(origin.x(), m_Y.length - origin.y() - size.y()), size);
        // The result's y axis is taken as index 1 when y follows x among the data dimensions, else
        // 0. copy turns the flipped view into a new array.
        return array.flip(m_YDimensionIndex > m_XDimensionIndex ? 1 : 0).copy();
    }

    /**
     * A block reaching past the grid's edge (the table asks for whole blocks): the cells inside the
     * grid, and the fill value beyond them.
     */
    private Array getPaddedDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
        boolean xFirst = m_XDimensionIndex < m_YDimensionIndex;
        // The block has the variable's data type and its x/y axis order, sized to the full
        // request.
        Array block = Array.factory(m_DataVariable.getDataType(),
            xFirst ? new int[] {p_Size.x(), p_Size.y()} : new int[] {p_Size.y(), p_Size.x()});
        // Every slot starts as the fill value, and the part inside the grid is overwritten below.
        MAMath.setDouble(block, getFillValueNumber().doubleValue());
        // Example: nx = 10, origin x = 8 and size 5 give min(5, 2) = 2 copied columns and 3 fill
        // columns.
        int nx = Math.min(p_Size.x(), m_X.length - p_Origin.x());
        int ny = Math.min(p_Size.y(), m_Y.length - p_Origin.y());
        if (nx > 0 && ny > 0) {
            // This size fits the grid, so the call takes the normal (possibly flipping) path
            // rather than padding again.
            Array inside = getDataArray(p_DateIndex, p_Origin, DimSpec.xy(nx, ny));
            Index from = inside.getIndex();
            Index to = block.getIndex();
            for (int x = 0; x < nx; x++) {
                for (int y = 0; y < ny; y++) {
                    // Both arrays share the block's corner as origin, so the same position is set
                    // in each, in the array's own axis order.
                    from.set(xFirst ? x : y, xFirst ? y : x);
                    to.set(xFirst ? x : y, xFirst ? y : x);
                    block.setObject(to, inside.getObject(from));
                }
            }
        }
        return block;
    }

    @Override
    public Optional<DimSpec> getGridIndex(Coordinate p_Coordinate) {
        // Each axis is looked up separately; a negative result on either means the coordinate is
        // off the grid. The indices are in file order.
        int x = StructuredGrids.getCoordinateIndex(m_X, p_Coordinate.x, 0, m_X.length);
        int y = StructuredGrids.getCoordinateIndex(m_Y, p_Coordinate.y, 0, m_Y.length);
        return x >= 0 && y >= 0 ? Optional.of(DimSpec.xy(x, y)) : Optional.empty();
    }

    /**
     * Linear scan where ties keep the earlier index, so it always returns some index and never
     * reports off-grid.
     */
    private static int nearest(double[] p_Axis, double p_Value) {
        int best = 0;
        for (int i = 1; i < p_Axis.length; i++) {
            if (Math.abs(p_Axis[i] - p_Value) < Math.abs(p_Axis[best] - p_Value)) {
                best = i;
            }
        }
        return best;
    }

    private CoordinateIndexPair pair(int p_X, int p_Y) {
        // Pairs the grid point's own coordinates (not the query's) with its x/y index.
        return new CoordinateIndexPair(new Coordinate(m_X[p_X], m_Y[p_Y]), DimSpec.xy(p_X, p_Y));
    }

    /** The grid point nearest the coordinate, even when it lies outside the grid. */
    @Override
    public CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinate) {
        // Unlike getGridIndex, a coordinate beyond the grid still gets the nearest edge point.
        return pair(nearest(m_X, p_Coordinate.x), nearest(m_Y, p_Coordinate.y));
    }

    /**
     * Points give the cell holding them; lines the cells they pass through; areas (polygons and
     * rings) the grid points inside them, or the cell of their centroid when none is.
     */
    @Override
    public Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Geometry,
                                                               Optional<? extends IProgressMonitor> p_Monitor) {
        // The LinkedHashSet keeps pairs in the order found and drops any pair equal to one already
        // added. Samples along lines and overlapping parts often reach the same cell again.
        Set<CoordinateIndexPair> pairs = new LinkedHashSet<>();
        collectPairs(p_Geometry, p_Monitor, pairs);
        return pairs.stream();
    }

    private void collectPairs(Geometry p_Geometry, Optional<? extends IProgressMonitor> p_Monitor,
                              Set<CoordinateIndexPair> p_Pairs) {
        // Cancellation is checked per geometry here and per row in collectArea, and stops the
        // search with the pairs found so far.
        if (p_Monitor.isPresent() && p_Monitor.get().isCanceled()) {
            return;
        }
        if (p_Geometry instanceof Point) {
            getGridIndex(p_Geometry.getCoordinate()).ifPresent(index -> p_Pairs.add(pair(index.x(), index.y())));
        } else if (p_Geometry instanceof LinearRing) {
            collectArea(Geometries.GEOMETRY_FACTORY.createPolygon((LinearRing) p_Geometry), p_Monitor, p_Pairs);
        } else if (p_Geometry instanceof LineString) {
            Coordinate[] coordinates = p_Geometry.getCoordinates();
            // The step is half the smaller spacing, so samples along a segment lie at most that
            // far apart. Double.MIN_VALUE keeps the step above 0 when a spacing is 0.
            double step = Math.max(Math.min(spacing(m_X), spacing(m_Y)) / 2, Double.MIN_VALUE);
            for (int i = 0; i < coordinates.length; i++) {
                getGridIndex(coordinates[i]).ifPresent(index -> p_Pairs.add(pair(index.x(), index.y())));
                if (i + 1 < coordinates.length) {
                    double length = coordinates[i].distance(coordinates[i + 1]);
                    // Example: spacings 10 and 4 give a step of 2, and a segment of length 9 gives
                    // ceil(4.5) = 5 steps. The cap of one million bounds the work when the step is
                    // tiny.
                    int steps = step > 0 ? (int) Math.min(1_000_000, Math.ceil(length / step)) : 0;
                    for (int s = 1; s < steps; s++) {
                        // Only interior samples are taken here; both segment ends go through the
                        // outer loop.
                        double f = (double) s / steps;
                        Coordinate c = new Coordinate(coordinates[i].x + f * (coordinates[i + 1].x - coordinates[i].x),
                            coordinates[i].y + f * (coordinates[i + 1].y - coordinates[i].y));
                        getGridIndex(c).ifPresent(index -> p_Pairs.add(pair(index.x(), index.y())));
                    }
                }
            }
        } else if (p_Geometry instanceof Polygon) {
            collectArea(p_Geometry, p_Monitor, p_Pairs);
        } else if (p_Geometry instanceof GeometryCollection) {
            for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
                collectPairs(p_Geometry.getGeometryN(i), p_Monitor, p_Pairs);
            }
        }
    }

    private void collectArea(Geometry p_Area, Optional<? extends IProgressMonitor> p_Monitor,
                             Set<CoordinateIndexPair> p_Pairs) {
        // Preparing the area once speeds up the many point-in-area tests below.
        PreparedGeometry prepared = PreparedGeometryFactory.prepare(p_Area);
        Envelope envelope = p_Area.getEnvelopeInternal();
        int before = p_Pairs.size();
        for (int y = 0; y < m_Y.length; y++) {
            // Rows and columns outside the area's envelope are skipped before the costlier
            // intersects test.
            if (m_Y[y] < envelope.getMinY() || m_Y[y] > envelope.getMaxY()) {
                continue;
            }
            if (p_Monitor.isPresent() && p_Monitor.get().isCanceled()) {
                return;
            }
            for (int x = 0; x < m_X.length; x++) {
                if (m_X[x] >= envelope.getMinX() && m_X[x] <= envelope.getMaxX()
                    && prepared.intersects(Geometries.GEOMETRY_FACTORY.createPoint(new Coordinate(m_X[x], m_Y[y])))) {
                    p_Pairs.add(pair(x, y));
                }
            }
        }
        // This compares set sizes, so an area with no grid point inside, or whose points were all
        // added earlier, adds the cell of its centroid when that lies on the grid.
        if (p_Pairs.size() == before) {
            getGridIndex(p_Area.getCentroid().getCoordinate()).ifPresent(index -> p_Pairs.add(pair(index.x(), index.y())));
        }
    }

    @Override
    public boolean isIdentifyObjectTypeSupported(GeometryType p_Type) {
        // Every non-null type is supported.
        return p_Type != null;
    }

    @Override
    public int getNumCells() {
        return m_X.length * m_Y.length;
    }

    /** Each cell is a rectangle of four edges. */
    @Override
    public int getNumEdges() {
        return 4;
    }

    @Override
    public Stream<Integer> getCellIDs() {
        return IntStream.range(0, getNumCells()).boxed();
    }

    @Override
    public DimSpec getGridIndexForCellID(int p_CellID) {
        Preconditions.checkArgument(p_CellID >= 0 && p_CellID < getNumCells(), "No cell %s", p_CellID);
        // Inverse of id = y * nx + x. Example: nx = 4 and ID 9 give x = 1, y = 2.
        return DimSpec.xy(p_CellID % m_X.length, p_CellID / m_X.length);
    }

    /**
     * Gives the boundary toward the neighbour on one side, the midpoint when that neighbour
     * exists. At an axis end, it steps half the first spacing outward instead. Example: x = [0,
     * 10, 30] gives 20 for index 1 toward +1, 35 for index 2 toward +1, and -5 for index 0 toward
     * -1.
     */
    private double edge(double[] p_Axis, int p_Index, int p_Side) {
        double half = spacing(p_Axis) / 2;
        int neighbour = p_Index + p_Side;
        if (neighbour >= 0 && neighbour < p_Axis.length) {
            return (p_Axis[p_Index] + p_Axis[neighbour]) / 2;
        }
        // On a descending axis, the higher-index side lies at lower values, so the outward step is
        // negated.
        double direction = p_Axis.length < 2 || p_Axis[p_Axis.length - 1] > p_Axis[0] ? 1 : -1;
        return p_Axis[p_Index] + p_Side * direction * half;
    }

    /** The closed ring of the cell's corners. */
    @Override
    public List<Coordinate> getLocationsForCell(DimSpec p_CellIndex) {
        // Corners follow the index side, not the value, so x0 exceeds x1 on a descending axis.
        double x0 = edge(m_X, p_CellIndex.x(), -1);
        double x1 = edge(m_X, p_CellIndex.x(), 1);
        double y0 = edge(m_Y, p_CellIndex.y(), -1);
        double y1 = edge(m_Y, p_CellIndex.y(), 1);
        // The first corner is repeated to close the ring, as Geometries.createPolygon expects.
        return ImmutableList.of(new Coordinate(x0, y0), new Coordinate(x1, y0), new Coordinate(x1, y1),
                                new Coordinate(x0, y1), new Coordinate(x0, y0));
    }

    /** Cells as rectangles, cell index = the x/y index. */
    @Override
    public GeometryQuery newGeometryQuery() {
        // Runs only when execute is called. It builds every cell's rectangle in ID order and then
        // applies the filter.
        return new GeometryQuery(filter -> {
            Stream<DimSpec> cells = IntStream.range(0, getNumCells()).mapToObj(this::getGridIndexForCellID);
            Stream<DataAccessGeometry> geometries = cells.map(cell -> new DataAccessGeometry(cell,
                Geometries.createPolygon(getLocationsForCell(cell))));
            if (filter.isPresent()) {
                // The filter is prepared once per execute, and cells that only touch it are kept
                // as well.
                PreparedGeometry prepared = PreparedGeometryFactory.prepare(filter.get());
                geometries = geometries.filter(g -> prepared.intersects(g.getGeometry()));
            }
            return geometries;
        });
    }
}
