/*
 * Builds an in-memory unstructured-grid NetCDF view of a shapefile, optionally joined to a
 * time-series text table. open passes the hint map through openWith, where it becomes m_Message.
 * build reads every feature once through ShapeModel and then fills the file in a fixed order.
 * buildMesh goes first because it defines the cell dimension and the crs variable that later
 * variables refer to. buildAttributes follows and skips any name already taken. buildTimeSeries
 * runs last and opens the text file through TimeSeriesTextIOSP, copying its time axis and matching
 * its columns to features.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.iosp.MemoryIOSP;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.geotools.data.DataStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeType;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.io.RandomAccessFile;

/**
 * Reads a shapefile as an unstructured-grid NetCDF file (see UnstructuredGridDataAccess): each
 * feature is a cell (its ring: the exterior ring of its largest polygon, or its line, or its
 * point), feature id numbers go in "cell_map", the CRS in the "crs" grid mapping. Numeric
 * attributes become variables along cell.
 * <p>
 * Opened with hints naming a time-series text file (see TimeSeriesTextIOSP), the file also gets
 * the time axis and a variable (time, cell) holding, for each feature, the series of the cell whose
 * name equals the feature's join ATTRIBUTE value (fill values where none does).
 */
public class ShapefileIOSP extends MemoryIOSP {

    /** What the caller may tell the reader. */
    public enum Hint {
        /** String: the feature attribute whose value names a time-series cell. */
        ATTRIBUTE,
        /** String: path of the time-series text file. */
        TIMESERIES_FILE,
        /** String: name of the time-series variable. */
        TIMESERIES_VARIABLE_NAME,
        /** String: units of the time-series values. */
        TIMESERIES_VARIABLE_UNITS,
        /** Date: origin of numeric times in the time-series file. */
        TIMESERIES_REFERENCE_DATE,
        /** NcDataType: type of the time-series values. */
        TIMESERIES_DATA_TYPE;
    }

    /** Opens the shapefile with the hints. */
    public static NetcdfFile open(String p_Location, Map<Hint, Object> p_Hints) throws IOException {
        // The hint map becomes the message sent to the new provider before it opens, and build
        // reads it from m_Message.
        return openWith(p_Location, ShapefileIOSP.class, p_Hints);
    }

    /** A data store on the shapefile; the caller disposes of it. */
    public static DataStore getDataStore(String p_Path) throws MalformedURLException, IOException {
        return new ShapefileDataStore(new File(p_Path).toURI().toURL());
    }

    /** The features of a collection, for for-each loops; close to release the iterator. */
    public static final class FeatureIterable implements Iterable<SimpleFeature>, AutoCloseable {
        /**
         * Holds the single underlying GeoTools iterator; m_Used allows only one call to
         * iterator().
         */
        private final FeatureIterator<SimpleFeature> m_Iterator;
        private boolean m_Used = false;

        private FeatureIterable(FeatureIterator<SimpleFeature> p_Iterator) {
            m_Iterator = p_Iterator;
        }

        public static FeatureIterable of(FeatureCollection<SimpleFeatureType, SimpleFeature> p_Features) {
            return new FeatureIterable(p_Features.features());
        }

        /** The one pass over the features. */
        @Override
        public Iterator<SimpleFeature> iterator() {
            // A second call throws IllegalStateException, because the underlying iterator cannot
            // be rewound.
            Preconditions.checkState(!m_Used, "The features can be iterated once.");
            m_Used = true;
            return new Iterator<SimpleFeature>() {
                @Override
                public boolean hasNext() {
                    return m_Iterator.hasNext();
                }

                @Override
                public SimpleFeature next() {
                    // Checks hasNext first so that an exhausted iterator throws
                    // NoSuchElementException, as the Iterator contract requires.
                    if (!m_Iterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return m_Iterator.next();
                }
            };
        }

        @Override
        public void close() {
            m_Iterator.close();
        }
    }

    @Override
    public boolean isValidFile(RandomAccessFile p_Raf) throws IOException {
        // A shapefile header takes 100 bytes, so anything shorter is rejected before any read.
        if (!extension(p_Raf.getLocation()).equals("shp") || p_Raf.length() < 100) {
            return false;
        }
        p_Raf.seek(0);
        p_Raf.order(RandomAccessFile.BIG_ENDIAN);
        // The first header word is read big-endian and must equal the shapefile file code.
        return p_Raf.readInt() == 9994;
    }

    @Override
    protected void build(String p_Location, NetcdfFile p_File) throws IOException {
        // Without a hint map (for example, a file opened by name), an empty map is used, so no
        // time series is built.
        Map<?, ?> hints = m_Message instanceof Map ? (Map<?, ?>) m_Message : Collections.emptyMap();
        ShapeModel shapes = new ShapeModel();
        shapes.open(p_Location);
        try {
            List<SimpleFeature> features = new ArrayList<>();
            // The supplier returning false means the pass is never cancelled. All features are
            // kept in a list because the mesh, attribute and time-series steps each walk them by
            // cell index.
            ShapeModel.forEach(shapes.getFeatureCollection(), () -> false, features::add);
            buildMesh(p_File, shapes.getCerpCRS(), features);
            buildAttributes(p_File, shapes, features);
            Object tsFile = hints.get(Hint.TIMESERIES_FILE);
            // An empty or missing file path skips the join entirely rather than failing.
            if (tsFile != null && !Strings.isNullOrEmpty(tsFile.toString())) {
                buildTimeSeries(p_File, hints, features);
            }
        } finally {
            // Runs even when a build step throws, releasing the ShapeModel's open shapefile.
            shapes.reset();
        }
    }

    /**
     * Picks the part with the largest area. When the current pick has zero area (lines or points),
     * a longer part replaces it. On ties the earliest part stays.
     */
    private static List<Coordinate> ring(Geometry p_Geometry) {
        Geometry largest = null;
        for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
            Geometry part = p_Geometry.getGeometryN(i);
            if (largest == null || part.getArea() > largest.getArea() || (largest.getArea() == 0
                && part.getLength() > largest.getLength())) {
                largest = part;
            }
        }
        List<Coordinate> ring = new ArrayList<>();
        if (largest instanceof Polygon) {
            Coordinate[] coordinates = ((Polygon) largest).getExteriorRing().getCoordinates();
            // Stops one short because a polygon's exterior ring repeats its first coordinate at
            // the end. A closed square of five coordinates gives four locations.
            for (int i = 0; i < coordinates.length - 1; i++) {
                ring.add(coordinates[i]);
            }
        } else if (largest instanceof LineString) {
            for (Coordinate coordinate : largest.getCoordinates()) {
                ring.add(coordinate);
            }
        } else if (largest != null) {
            // A point, or any other part type, contributes only its first coordinate.
            ring.add(largest.getCoordinate());
        }
        return ring;
    }

    private void buildMesh(NetcdfFile p_File, CerpCRS p_CRS, List<SimpleFeature> p_Features) {
        List<List<Coordinate>> rings = new ArrayList<>();
        // Starts at 1 so the edge dimension is never zero, even when there are no features.
        int edges = 1;
        int locations = 0;
        String cellGeometry = "point";
        for (SimpleFeature feature : p_Features) {
            Geometry geometry = (Geometry) feature.getDefaultGeometry();
            List<Coordinate> ring = geometry == null ? new ArrayList<>() : ring(geometry);
            Preconditions.checkArgument(!ring.isEmpty(), "Feature %s has no geometry", feature.getID());
            // Uses the dimension of the whole feature geometry. Any polygon makes the file
            // polygon, otherwise any line makes it line, otherwise it stays point.
            if (geometry.getDimension() == 2) {
                cellGeometry = "polygon";
            } else if (geometry.getDimension() == 1 && !cellGeometry.equals("polygon")) {
                cellGeometry = "line";
            }
            rings.add(ring);
            edges = Math.max(edges, ring.size());
            locations += ring.size();
        }
        // Every cell gets one row of width edges (the longest ring), and locations counts all ring
        // coordinates across cells.
        p_File.addDimension(null, new ucar.nc2.Dimension("cell", p_Features.size()));
        p_File.addDimension(null, new ucar.nc2.Dimension("edge", edges));
        p_File.addDimension(null, new ucar.nc2.Dimension("location", locations));

        boolean latLon = p_CRS.isLatLong();
        Variable x = p_File.addVariable(null, "x", DataType.DOUBLE, "location");
        x.addAttribute(new Attribute("units", latLon ? "degrees_east" : "m"));
        x.addAttribute(new Attribute("axis", "X"));
        Variable y = p_File.addVariable(null, "y", DataType.DOUBLE, "location");
        y.addAttribute(new Attribute("units", latLon ? "degrees_north" : "m"));
        y.addAttribute(new Attribute("axis", "Y"));
        Variable connections = p_File.addVariable(null, "connections", DataType.INT, "cell edge");
        connections.addAttribute(new Attribute("coordinates", "x y"));
        connections.addAttribute(new Attribute("cell_geometry", cellGeometry));
        // -1 marks the unused edge slots of cells whose ring is shorter than edges.
        connections.addAttribute(new Attribute("_FillValue", -1));
        Variable cellMap = p_File.addVariable(null, "cell_map", DataType.INT, "cell");
        cellMap.addAttribute(new Attribute("long_name", "feature id"));

        Array xs = Array.factory(DataType.DOUBLE, new int[] {locations});
        Array ys = Array.factory(DataType.DOUBLE, new int[] {locations});
        Array links = Array.factory(DataType.INT, new int[] {p_Features.size(), edges});
        Array ids = Array.factory(DataType.INT, new int[] {p_Features.size()});
        Index linkIndex = links.getIndex();
        int location = 0;
        for (int cell = 0; cell < rings.size(); cell++) {
            List<Coordinate> ring = rings.get(cell);
            // Location numbers run on across cells. A triangle then a square give edges 4 and
            // locations 7, with rows 0,1,2,-1 and 3,4,5,6.
            for (int edge = 0; edge < edges; edge++) {
                linkIndex.set(cell, edge);
                if (edge < ring.size()) {
                    xs.setDouble(location, ring.get(edge).x);
                    ys.setDouble(location, ring.get(edge).y);
                    links.setInt(linkIndex, location++);
                } else {
                    links.setInt(linkIndex, -1);
                }
            }
            // cell_map keeps each feature's id in the same order as the cells.
            ids.setInt(cell, ShapeModel.getFID(p_Features.get(cell)));
        }
        setData(x, xs);
        setData(y, ys);
        setData(connections, links);
        setData(cellMap, ids);

        // The scalar crs variable holds no data; it exists to carry grid_mapping_name and, when
        // the CRS has one, its WKT.
        Variable crs = p_File.addVariable(null, "crs", DataType.INT, "");
        crs.addAttribute(new Attribute("grid_mapping_name", latLon ? "latitude_longitude" : "unknown"));
        if (p_CRS.getWKT().isPresent()) {
            crs.addAttribute(new Attribute("crs_wkt", p_CRS.getWKT().get()));
        }
        setData(crs, Array.factory(DataType.INT, new int[0]));
    }

    private void buildAttributes(NetcdfFile p_File, ShapeModel p_Shapes, List<SimpleFeature> p_Features) {
        for (Map.Entry<String, AttributeType> entry : p_Shapes.getAttributeTypes().entrySet()) {
            Class<?> binding = entry.getValue().getBinding();
            // Only attributes whose binding is a Number subclass become variables.
            if (!Number.class.isAssignableFrom(binding)) {
                continue;
            }
            NcDataType type;
            try {
                type = NcDataType.fromClassType(binding);
            } catch (IllegalArgumentException e) {
                // Number types that NcDataType cannot map are stored as double.
                type = NcDataType.DOUBLE;
            }
            String name = NetcdfVarCreator.makeNetcdfName(entry.getKey());
            // The first attribute to claim a sanitized name wins. A name that buildMesh already
            // used, such as x, y or cell_map, is skipped as well.
            if (p_File.findVariable(name) != null) {
                continue;
            }
            Variable variable = p_File.addVariable(null, name, type.getDataType(), "cell");
            Number fill = TimeSeriesTextIOSP.fillValue(type);
            variable.addAttribute(new Attribute("_FillValue", fill));
            variable.addAttribute(new Attribute("long_name", entry.getKey()));
            variable.addAttribute(new Attribute("grid_mapping", "crs"));
            Array values = Array.factory(type.getDataType(), new int[] {p_Features.size()});
            for (int cell = 0; cell < p_Features.size(); cell++) {
                Object value = p_Features.get(cell).getAttribute(entry.getKey());
                // A null or non-numeric value becomes the type's fill value; other numbers are
                // cast to the variable's Java type.
                values.setObject(cell, value instanceof Number ? Numbers.cast((Number) value, type.getClassType()) : fill);
            }
            setData(variable, values);
        }
    }

    private void buildTimeSeries(NetcdfFile p_File, Map<?, ?> p_Hints, List<SimpleFeature> p_Features)
        throws IOException {
        // A file path without a join attribute fails the open with NullPointerException.
        String attribute = (String) Preconditions.checkNotNull(p_Hints.get(Hint.ATTRIBUTE), "Join attribute required.");
        // The data type falls back to float unless the hint holds an NcDataType. The same type is
        // passed to the series reader, so copied elements already match the target array.
        NcDataType dataType = p_Hints.get(Hint.TIMESERIES_DATA_TYPE) instanceof NcDataType
            ? (NcDataType) p_Hints.get(Hint.TIMESERIES_DATA_TYPE) : NcDataType.FLOAT;
        Object nameHint = p_Hints.get(Hint.TIMESERIES_VARIABLE_NAME);
        // The variable name comes from the hint or defaults to "timeseries", and is sanitized
        // either way.
        String name = NetcdfVarCreator.makeNetcdfName(nameHint == null ? TimeSeriesTextIOSP.TIMESERIES_VARIABLE_NAME
            : nameHint.toString());
        Map<TimeSeriesTextIOSP.Hint, Object> tsHints = new HashMap<>();
        tsHints.put(TimeSeriesTextIOSP.Hint.DATA_TYPE, dataType);
        if (p_Hints.get(Hint.TIMESERIES_REFERENCE_DATE) != null) {
            tsHints.put(TimeSeriesTextIOSP.Hint.REFERENCE_DATE, p_Hints.get(Hint.TIMESERIES_REFERENCE_DATE));
        }
        try (NetcdfFile series = TimeSeriesTextIOSP.open(p_Hints.get(Hint.TIMESERIES_FILE).toString(), tsHints)) {
            Variable seriesTime = series.findVariable(TimeSeriesTextIOSP.TIME_VARIABLE_NAME);
            Variable seriesValues = series.findVariable(TimeSeriesTextIOSP.TIMESERIES_VARIABLE_NAME);
            Attribute cellNames = seriesValues.findAttribute(TimeSeriesTextIOSP.CELL_NAMES);
            // Maps each cell name to its column index. If a name repeats, the later column wins.
            Map<String, Integer> columns = new HashMap<>();
            for (int i = 0; i < cellNames.getLength(); i++) {
                columns.put(cellNames.getStringValue(i), i);
            }
            // The time dimension takes the series file's length and name, so the copied time
            // variable keeps the same shape.
            int times = seriesTime.getShape(0);
            p_File.addDimension(null, new ucar.nc2.Dimension(TimeSeriesTextIOSP.TIME_VARIABLE_NAME, times));
            Variable time = p_File.addVariable(null, TimeSeriesTextIOSP.TIME_VARIABLE_NAME, DataType.INT,
                                               TimeSeriesTextIOSP.TIME_VARIABLE_NAME);
            // Copies units, standard_name and axis, so the times keep their origin and step.
            for (Attribute timeAttribute : seriesTime.getAttributes()) {
                time.addAttribute(timeAttribute);
            }
            setData(time, seriesTime.read());

            // Shaped (time, cell), so each cell's column holds that feature's series.
            Variable variable = p_File.addVariable(null, name, dataType.getDataType(),
                                                   TimeSeriesTextIOSP.TIME_VARIABLE_NAME + " cell");
            Number fill = TimeSeriesTextIOSP.fillValue(dataType);
            variable.addAttribute(new Attribute("_FillValue", fill));
            Object units = p_Hints.get(Hint.TIMESERIES_VARIABLE_UNITS);
            variable.addAttribute(new Attribute("units", units == null ? "" : units.toString()));
            variable.addAttribute(new Attribute("grid_mapping", "crs"));
            Array source = seriesValues.read();
            Index sourceIndex = source.getIndex();
            Array values = Array.factory(dataType.getDataType(), new int[] {times, p_Features.size()});
            Index index = values.getIndex();
            for (int cell = 0; cell < p_Features.size(); cell++) {
                Object key = p_Features.get(cell).getAttribute(attribute);
                // Matching uses the attribute's toString. An Integer 12 matches a cell named "12",
                // but a Double 12.0 gives "12.0" and matches only "12.0".
                Integer column = key == null ? null : columns.get(key.toString());
                for (int t = 0; t < times; t++) {
                    // Features with no match get the fill value at every time.
                    values.setObject(index.set(t, cell),
                                     column == null ? fill : source.getObject(sourceIndex.set(t, column)));
                }
            }
            // Both series arrays were read before the try block closes the series file, and this
            // array was built from them.
            setData(variable, values);
        }
    }

    @Override
    public String getFileTypeId() {
        return "Shapefile";
    }

    @Override
    public String getFileTypeDescription() {
        return "ESRI shapefile as an unstructured grid";
    }
}
