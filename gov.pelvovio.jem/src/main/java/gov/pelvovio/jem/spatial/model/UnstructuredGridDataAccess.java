/*
 * Reads a mesh once in the constructor: the connection table, the x/y of each location, optional
 * cell IDs and an optional location-to-cell table. It builds one JTS geometry per cell (polygon,
 * line or point), stores its centroid, and inserts the cell's envelope into an STR tree. Spatial
 * lookups ask the tree for candidate cells, test the exact geometry, and return cells in ascending
 * index order. The x and y coordinate lists are the distinct centroid values. The tree gets every
 * insert in the constructor and is then built; after that it is only queried.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.index.strtree.STRtree;

import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * A data variable on a mesh of cells. The file holds:
 * <ul>
 * <li>the data variable, along (time,) cell;</li>
 * <li>"connections" (cell, edge) int: for each cell the indices of its locations in ring order,
 * unused slots negative;</li>
 * <li>x and y coordinate variables along the location dimension, named by the "coordinates"
 * attribute of the connections variable;</li>
 * <li>optionally "cell_map" (cell) int: the ID of each cell (else the ID is the cell index);</li>
 * <li>optionally "locations" (location, n) int: the cells using each location, unused slots
 * negative (else worked out from the connections).</li>
 * </ul>
 * The connections variable's "cell_geometry" attribute says what its cells are: "polygon" (the
 * default; cells of fewer locations are lines or points), "line" or "point".
 * Attributes of the data variable of the same names ("connections", "cell_map", "locations") may
 * name other variables. Grid indices are DimSpec.cell(index).
 */
public class UnstructuredGridDataAccess extends DataAccessImpl {

    /**
     * These are attribute names on the data variable and also the default variable names when that
     * attribute is absent.
     */
    public static final String CONNECTIONS = "connections";
    public static final String CELL_MAP = "cell_map";
    public static final String LOCATIONS = "locations";
    /** Attribute of the connections variable: "polygon" (default), "line" or "point". */
    public static final String CELL_GEOMETRY = "cell_geometry";

    private final String m_ConnectionsVariableName;
    private final String m_CellMapVariableName;
    private final String m_LocationsVariableName;
    private final Variable m_XVariable;
    private final Variable m_YVariable;
    /**
     * Position of the cell dimension among the data variable's dimensions; setSpatialSection
     * writes only this slot of the section arrays.
     */
    private final int m_CellDimensionIndex;
    /**
     * One row per cell; every row is as wide as the connections variable's second dimension, so
     * negative slots pad cells with fewer locations.
     */
    private final int[][] m_Connections;
    private final double[] m_X;
    private final double[] m_Y;
    private final int[] m_CellIDs;
    /**
     * One row per location listing the cells that use it; rows read from the file may hold
     * negative padding.
     */
    private final int[][] m_Locations;
    private final Geometry[] m_Cells;
    private final Coordinate[] m_Centroids;
    /**
     * Items are Integer cell indices; JTS allows no inserts after build, so all inserts happen
     * before the build call at the end of the constructor.
     */
    private final STRtree m_Index = new STRtree();
    /**
     * True when at least one cell became a polygon; getCoordinateIndexPairs uses it to choose
     * between an exact point test and the nearest cell.
     */
    private final boolean m_HasAreas;

    public UnstructuredGridDataAccess(String p_FilePath, String p_DataVariableName, Integer[] p_DateIndices,
                                      MAMath.MinMax p_MinMax) throws IOException {
        super(p_FilePath, p_DataVariableName, p_DateIndices, p_MinMax);
        m_ConnectionsVariableName = meshVariableName(m_DataVariable, CONNECTIONS);
        m_CellMapVariableName = meshVariableName(m_DataVariable, CELL_MAP);
        m_LocationsVariableName = meshVariableName(m_DataVariable, LOCATIONS);
        Variable connections = m_File.findVariable(m_ConnectionsVariableName);
        Preconditions.checkArgument(connections != null && connections.getRank() == 2,
                                    "No 2-D connections variable %s", m_ConnectionsVariableName);
        m_XVariable = NetcdfVarReader.getXVariable(m_File, m_ConnectionsVariableName);
        m_YVariable = NetcdfVarReader.getYVariable(m_File, m_ConnectionsVariableName);
        Preconditions.checkArgument(m_XVariable != null && m_YVariable != null,
                                    "No location coordinates for %s", m_ConnectionsVariableName);
        // The cell dimension is the connections variable's first dimension; the data variable must
        // have a dimension of the same name.
        m_CellDimensionIndex = m_DataVariable.findDimensionIndex(NetcdfUtil.getName(connections.getDimension(0)));
        Preconditions.checkArgument(m_CellDimensionIndex >= 0, "%s is not along the cell dimension",
                                    p_DataVariableName);

        m_Connections = (int[][]) connections.read().copyToNDJavaArray();
        m_X = (double[]) m_XVariable.read().get1DJavaArray(double.class);
        m_Y = (double[]) m_YVariable.read().get1DJavaArray(double.class);
        Variable cellMap = m_File.findVariable(m_CellMapVariableName);
        // Without a cell map the ID equals the index: three cells give IDs [0, 1, 2].
        m_CellIDs = cellMap != null ? (int[]) cellMap.read().get1DJavaArray(int.class)
            : IntStream.range(0, m_Connections.length).toArray();
        Variable locations = m_File.findVariable(m_LocationsVariableName);
        // invertConnections reads m_X and m_Connections, so both must be assigned before this
        // line.
        m_Locations = locations != null && locations.getRank() == 2 ? (int[][]) locations.read().copyToNDJavaArray()
            : invertConnections();

        Attribute kind = connections.findAttribute(CELL_GEOMETRY);
        // Trimmed and lowercased, so " Line " selects line cells; a missing or non-string
        // attribute, or any other value, is handled as "polygon".
        String cellGeometry = kind != null && kind.isString() ? kind.getStringValue().trim().toLowerCase() : "polygon";
        m_Cells = new Geometry[m_Connections.length];
        m_Centroids = new Coordinate[m_Connections.length];
        boolean areas = false;
        for (int cell = 0; cell < m_Cells.length; cell++) {
            List<Coordinate> ring = ring(cell);
            // Point cells keep only their first location, so the ring has one coordinate.
            if (cellGeometry.equals("point") && ring.size() > 1) {
                ring = ring.subList(0, 1);
            }
            Geometry geometry;
            // Three or more locations make a polygon unless cells are lines; the first coordinate
            // is repeated to close the ring, so locations 4, 7, 9 give a four-coordinate ring.
            if (ring.size() >= 3 && !cellGeometry.equals("line")) {
                List<Coordinate> closed = new ArrayList<>(ring);
                closed.add(ring.get(0));
                geometry = Geometries.createPolygon(closed);
                areas = true;
            } else if (ring.size() >= 2) {
                geometry = Geometries.createLineString(ring);
            } else {
                // A cell whose slots are all negative stops construction.
                Preconditions.checkArgument(ring.size() == 1, "Cell %s has no locations", cell);
                geometry = Geometries.createPoint(ring);
            }
            m_Cells[cell] = geometry;
            m_Centroids[cell] = geometry.getCentroid().getCoordinate();
            // The cell index is the tree item, which is what candidates returns.
            m_Index.insert(geometry.getEnvelopeInternal(), cell);
        }
        m_HasAreas = areas;
        m_Index.build();
    }

    /**
     * A data variable attribute connections = "mesh_conn" gives "mesh_conn"; without a string
     * attribute the role name itself is returned.
     */
    private static String meshVariableName(Variable p_DataVariable, String p_Role) {
        Attribute attribute = p_DataVariable.findAttribute(p_Role);
        return attribute != null && attribute.isString() ? attribute.getStringValue().trim() : p_Role;
    }

    /** True when the variable lies along the cell dimension of a connections variable. */
    public static boolean isUnstructured(NetcdfFile p_File, String p_DataVariableName) {
        Variable dataVariable = p_File.findVariable(p_DataVariableName);
        if (dataVariable == null) {
            return false;
        }
        Variable connections = p_File.findVariable(meshVariableName(dataVariable, CONNECTIONS));
        return connections != null && connections.getRank() == 2
            && dataVariable.findDimensionIndex(NetcdfUtil.getName(connections.getDimension(0))) >= 0;
    }

    /**
     * Makes one list per location, sized by the x array, and appends each cell once per slot that
     * names an in-range location; connections [[0,1,2],[1,2,3]] give location 1 the cells [0, 1].
     */
    private int[][] invertConnections() {
        List<List<Integer>> cells = new ArrayList<>();
        for (int i = 0; i < m_X.length; i++) {
            cells.add(new ArrayList<>());
        }
        for (int cell = 0; cell < m_Connections.length; cell++) {
            for (int location : m_Connections[cell]) {
                if (location >= 0 && location < m_X.length) {
                    cells.get(location).add(cell);
                }
            }
        }
        int[][] locations = new int[cells.size()][];
        for (int i = 0; i < locations.length; i++) {
            locations[i] = cells.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        return locations;
    }

    /**
     * Builds new coordinates for the non-negative slots in slot order, so every call returns a
     * fresh list.
     */
    private List<Coordinate> ring(int p_Cell) {
        List<Coordinate> ring = new ArrayList<>();
        for (int location : m_Connections[p_Cell]) {
            if (location >= 0) {
                ring.add(new Coordinate(m_X[location], m_Y[location]));
            }
        }
        return ring;
    }

    private int checkCell(DimSpec p_CellIndex) {
        Preconditions.checkNotNull(p_CellIndex, "argument cannot be null.");
        int cell = p_CellIndex.cell();
        if (cell < 0 || cell >= m_Cells.length) {
            throw new IllegalArgumentException("No cell " + cell);
        }
        return cell;
    }

    @Override
    public DataAccessType getDataAccessType() {
        return DataAccessType.UNSTRUCTURED_GRID;
    }

    public String getConnectionsVariableName() {
        return m_ConnectionsVariableName;
    }

    public String getCellMapVariableName() {
        return m_CellMapVariableName;
    }

    public String getLocationsVariableName() {
        return m_LocationsVariableName;
    }

    /** The indices of the locations that make up the cell. */
    public int[] getConnections(DimSpec p_CellIndex) {
        // Negative padding slots are dropped, so a triangle in a four-slot row gives three
        // indices.
        return Arrays.stream(m_Connections[checkCell(p_CellIndex)]).filter(location -> location >= 0).toArray();
    }

    /** The cells using the location. */
    public Integer[] getLocations(int p_LocationsIndex) {
        Preconditions.checkArgument(p_LocationsIndex >= 0 && p_LocationsIndex < m_Locations.length,
                                    "No location %s", p_LocationsIndex);
        // Negative padding is dropped here as well.
        return Arrays.stream(m_Locations[p_LocationsIndex]).filter(cell -> cell >= 0).boxed().toArray(Integer[]::new);
    }

    /** The centroid of the cell's geometry. */
    public Coordinate getCentroid(DimSpec p_CellIndex) {
        // Returns a copy, so callers cannot change the stored centroid.
        return new Coordinate(m_Centroids[checkCell(p_CellIndex)]);
    }

    @Override
    public List<Coordinate> getLocationsForCell(DimSpec p_CellIndex) {
        return ImmutableList.copyOf(ring(checkCell(p_CellIndex)));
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

    /** The distinct x of the cell centroids, ascending. */
    @Override
    public List<Number> getXCoordinates() {
        // The TreeSet removes duplicate x values and sorts them ascending, as hasXCoordsAscending
        // reports.
        TreeSet<Double> values = new TreeSet<>();
        for (Coordinate centroid : m_Centroids) {
            values.add(centroid.x);
        }
        return ImmutableList.copyOf(values);
    }

    /** The distinct y of the cell centroids, descending. */
    @Override
    public List<Number> getYCoordinates() {
        // Reversed ordering gives descending y: centroid y values 1, 3, 3 give [3, 1], as
        // hasYCoordsAscending reports.
        TreeSet<Double> values = new TreeSet<>(Ordering.natural().reverse());
        for (Coordinate centroid : m_Centroids) {
            values.add(centroid.y);
        }
        return ImmutableList.copyOf(values);
    }

    @Override
    public Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_WantType, Dim p_Axis) {
        switch (p_Axis) {
            case X:
                return toJavaArray(getXCoordinates(), p_WantType);
            case Y:
                return toJavaArray(getYCoordinates(), p_WantType);
            default:
                throw new IllegalArgumentException("No coordinates for axis " + p_Axis);
        }
    }

    @Override
    public boolean hasXCoordsAscending() {
        return true;
    }

    @Override
    public boolean hasYCoordsAscending() {
        return false;
    }

    @Override
    protected double[] getNativeBounds() {
        Envelope envelope = new Envelope();
        for (Geometry cell : m_Cells) {
            envelope.expandToInclude(cell.getEnvelopeInternal());
        }
        return new double[] {envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY()};
    }

    @Override
    public DimSpec getDataDimensions() {
        return DimSpec.cell(m_Cells.length);
    }

    @Override
    protected int[] getSpatialDimensionIndices() {
        return new int[] {m_CellDimensionIndex};
    }

    /**
     * A null origin selects every cell; a null size selects one cell at the origin.
     */
    @Override
    protected void setSpatialSection(DimSpec p_Origin, DimSpec p_Size, int[] p_SectionOrigin, int[] p_SectionShape) {
        if (p_Origin == null) {
            p_SectionShape[m_CellDimensionIndex] = m_Cells.length;
            return;
        }
        p_SectionOrigin[m_CellDimensionIndex] = p_Origin.cell();
        p_SectionShape[m_CellDimensionIndex] = p_Size == null ? 1 : p_Size.cell();
    }

    /**
     * STRtree.query returns a raw List; its items are the Integer cell indices inserted in the
     * constructor.
     */
    @SuppressWarnings("unchecked")
    private List<Integer> candidates(Envelope p_Envelope) {
        return m_Index.query(p_Envelope);
    }

    /** The cell whose geometry covers the coordinate (the lowest such cell). */
    @Override
    public Optional<DimSpec> getGridIndex(Coordinate p_Coordinate) {
        // Candidates are sorted, so a point on an edge shared by two cells (covers includes the
        // boundary) goes to the lower index.
        Point point = Geometries.GEOMETRY_FACTORY.createPoint(p_Coordinate);
        return candidates(new Envelope(p_Coordinate)).stream().sorted()
            .filter(cell -> m_Cells[cell].covers(point)).findFirst().map(DimSpec::cell);
    }

    /** The cell covering the coordinate, else the nearest cell; with its centroid. */
    @Override
    public CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinate) {
        Optional<DimSpec> covering = getGridIndex(p_Coordinate);
        int best;
        if (covering.isPresent()) {
            best = covering.get().cell();
        } else {
            Point point = Geometries.GEOMETRY_FACTORY.createPoint(p_Coordinate);
            // The scan visits every cell, and the strict comparison keeps the lowest index when
            // distances tie.
            best = 0;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int cell = 0; cell < m_Cells.length; cell++) {
                double distance = m_Cells[cell].distance(point);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = cell;
                }
            }
        }
        return new CoordinateIndexPair(new Coordinate(m_Centroids[best]), DimSpec.cell(best));
    }

    /**
     * The cells the geometry meets (a ring counts as the area it encloses); a point in a mesh of
     * point or line cells gives the nearest cell.
     */
    @Override
    public Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Geometry,
                                                               Optional<? extends IProgressMonitor> p_Monitor) {
        // A ring is turned into a polygon so that cells inside it count, not only cells touching
        // the line.
        Geometry geometry = p_Geometry instanceof LinearRing
            ? Geometries.GEOMETRY_FACTORY.createPolygon((LinearRing) p_Geometry) : p_Geometry;
        // Without polygon cells an exact point seldom meets a line or point cell, so the nearest
        // cell is returned instead.
        if (geometry instanceof Point && !m_HasAreas) {
            return Stream.of(getClosestCoordsAndIndices(geometry.getCoordinate()));
        }
        PreparedGeometry prepared = PreparedGeometryFactory.prepare(geometry);
        Set<CoordinateIndexPair> pairs = new LinkedHashSet<>();
        // The TreeSet removes duplicate candidates and sorts them, and the LinkedHashSet keeps
        // that ascending order; cancelling stops the loop and returns the cells found so far.
        for (Integer cell : new TreeSet<>(candidates(geometry.getEnvelopeInternal()))) {
            if (p_Monitor.isPresent() && p_Monitor.get().isCanceled()) {
                break;
            }
            if (prepared.intersects(m_Cells[cell])) {
                pairs.add(new CoordinateIndexPair(new Coordinate(m_Centroids[cell]), DimSpec.cell(cell)));
            }
        }
        return pairs.stream();
    }

    @Override
    public boolean isIdentifyObjectTypeSupported(GeometryType p_Type) {
        return p_Type != null;
    }

    @Override
    public int getNumCells() {
        return m_Cells.length;
    }

    /** The most locations (edges) a cell can have. */
    @Override
    public int getNumEdges() {
        // Every row has the same width, so the first row gives it; an empty mesh gives 0.
        return m_Connections.length == 0 ? 0 : m_Connections[0].length;
    }

    @Override
    public Stream<Integer> getCellIDs() {
        return Arrays.stream(m_CellIDs).boxed();
    }

    @Override
    public DimSpec getGridIndexForCellID(int p_CellID) {
        // Linear scan; when an ID occurs more than once, the lowest cell index wins.
        for (int cell = 0; cell < m_CellIDs.length; cell++) {
            if (m_CellIDs[cell] == p_CellID) {
                return DimSpec.cell(cell);
            }
        }
        throw new IllegalArgumentException("No cell with ID " + p_CellID);
    }

    @Override
    public GeometryQuery newGeometryQuery() {
        // With no filter every cell is listed in index order; with one, tree candidates are sorted
        // and tested exactly, as in getCoordinateIndexPairs.
        return new GeometryQuery(filter -> {
            if (!filter.isPresent()) {
                return IntStream.range(0, m_Cells.length)
                                .mapToObj(cell -> new DataAccessGeometry(DimSpec.cell(cell), m_Cells[cell]));
            }
            PreparedGeometry prepared = PreparedGeometryFactory.prepare(filter.get());
            return new TreeSet<>(candidates(filter.get().getEnvelopeInternal())).stream()
                .filter(cell -> prepared.intersects(m_Cells[cell]))
                .map(cell -> new DataAccessGeometry(DimSpec.cell(cell), m_Cells[cell]));
        });
    }
}
