/*
 * Writes a small netCDF grid once for the class, builds a DataAccess for its depth variable, and
 * exposes it through a proxy IDataModel that answers only getDataAccess. Each test builds an
 * identify object, passes it through IdentifyObjects.process, which hands the snapped copies to a
 * consumer, and then reads the values under the snapped indices at every date. The expected
 * numbers follow from the depth formula: a grid point at time t, lat index y and lon index x holds
 * 100t + 10y + x. The third test gives its point in UTM coordinates, so the numbers also check the
 * reprojection done before snapping.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessFactory;
import gov.pelvovio.jem.spatial.model.DataAccessInit;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Identify values on a data model: an identify object is snapped to the grid by
 * IdentifyObjects.process, and the data access gives the values under it (averaged for areas).
 */
public class IdentifyObjectsValueTest {

    @ClassRule
    public static TemporaryFolder s_Folder = new TemporaryFolder();

    /**
     * Shared by every test; only its getDataAccess method works.
     */
    private static IDataModel s_Model;

    /** depth(time=2, lat=3, lon=4) = 100 * t + 10 * y + x; lat 25..27, lon -82..-79. */
    @BeforeClass
    public static void writeGrid() throws Exception {
        File file = s_Folder.newFile("grid.nc");
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        // The dimension order time, lat, lon is the order of depth's dimensions and of the flat
        // value index i = 12t + 4y + x.
        Dimension t = writer.addDimension(null, "time", 2);
        Dimension y = writer.addDimension(null, "lat", 3);
        Dimension x = writer.addDimension(null, "lon", 4);
        // With "days since" units, the time values 0 and 1 become two dates one day apart.
        writer.addVariable(null, "time", DataType.DOUBLE, "time").addAttribute(
                new ucar.nc2.Attribute("units", "days since 2000-01-01 00:00:00"));
        writer.addVariable(null, "lat", DataType.DOUBLE, "lat").addAttribute(
                new ucar.nc2.Attribute("units", "degrees_north"));
        writer.addVariable(null, "lon", DataType.DOUBLE, "lon").addAttribute(
                new ucar.nc2.Attribute("units", "degrees_east"));
        List<Dimension> dims = Lists.newArrayList(t, y, x);
        Variable depth = writer.addVariable(null, "depth", DataType.FLOAT, dims);
        depth.addAttribute(new ucar.nc2.Attribute("units", "m"));
        // create ends define mode; the data writes must come after it.
        writer.create();
        writer.write(writer.findVariable("time"), Array.factory(new double[] {0, 1}));
        writer.write(writer.findVariable("lat"), Array.factory(new double[] {25, 26, 27}));
        writer.write(writer.findVariable("lon"), Array.factory(new double[] {-82, -81, -80, -79}));
        float[] values = new float[2 * 3 * 4];
        for (int i = 0; i < values.length; i++) {
            // For i = 17: t = 17/12 = 1, y = (17/4) % 3 = 1, x = 17 % 4 = 1, giving 111.
            values[i] = 100 * (i / 12) + 10 * ((i / 4) % 3) + (i % 4);
        }
        // Shape {2, 3, 4} read row-major matches the index layout the loop assumed.
        writer.write(writer.findVariable("depth"), Array.factory(DataType.FLOAT, new int[] {2, 3, 4}, values));
        // The file is closed before DataAccessFactory opens it for reading.
        writer.close();

        // DataModel itself needs the workbench's preference store, so the model is a proxy that
        // hands out the data access DataModel.initializeDataAccess would make.
        DataAccess dataAccess = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, file.getPath(),
                DataAccessInit.VARIABLE_NAME, "depth"));
        // Any other method throws UnsupportedOperationException with its name, so a test that uses
        // more of the model fails with that name in the error.
        s_Model = (IDataModel) Proxy.newProxyInstance(IDataModel.class.getClassLoader(),
                new Class<?>[] {IDataModel.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getDataAccess")) {
                        return dataAccess;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** An identify object in the model's native CRS, built as DataPresenter builds drawn ones. */
    private static IdentifyObject create(String p_Name, Geometry p_Geometry) throws Exception {
        // The geometry is taken as already in the data access's native CRS; only the display
        // lat/lons, with a centroid, are made by converting it to lat/lon.
        CRSTransformer transformer = s_Model.getDataAccess().getCRSTransformer();
        return new IdentifyObject(transformer.getNativeCerpCRS(), new NamedGeometry(p_Name, p_Geometry),
                Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(transformer.nativeToLatLon(p_Geometry))))
                        .setValueAggregationMethod(ValueAggregationMethod.AVERAGE);
    }

    private static IdentifyObject process(IdentifyObject p_IdentifyObject) {
        List<IdentifyObject> processed = new ArrayList<>();
        // process reports its results through the consumer; the status must be OK and exactly one
        // snapped object must come out.
        IStatus status = IdentifyObjects.process(s_Model, Lists.newArrayList(p_IdentifyObject), processed::addAll);
        assertTrue(status.toString(), status.isOK());
        assertEquals(1, processed.size());
        return processed.get(0);
    }

    private static double[] values(IdentifyObject p_IdentifyObject) {
        DataAccess dataAccess = s_Model.getDataAccess();
        // The range from date index 0 to the size of the date list covers both dates, so each
        // result has two values, aggregated with the object's own method.
        Number[] values = dataAccess.getValuesAt(p_IdentifyObject.getSnappedIndices(), 0,
                dataAccess.getDateIndexList().size(), p_IdentifyObject.getValueAggregationMethod(), null);
        double[] ret = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = values[i].doubleValue();
        }
        return ret;
    }

    @Test
    public void pointGivesTheValueOfItsGridCellAtEachDate() throws Exception {
        // (lon -80.9, lat 26.1) lies nearest grid point x=1 (lon -81), y=1 (lat 26)
        IdentifyObject point = process(create("Well A",
                Geometries.createPoint(Lists.newArrayList(new Coordinate(-80.9, 26.1)))));

        // A point snaps to exactly one grid index.
        assertEquals(1, point.getSnappedIndices().size());
        // Cell y=1, x=1 gives 10 + 1 = 11 at t=0 and 100 + 11 = 111 at t=1.
        assertArrayEquals(new double[] {11, 111}, values(point), 1e-6);
    }

    @Test
    public void polygonAveragesTheGridPointsInside() throws Exception {
        // Covers lon -81 and -80 at lat 26 (values 11 and 12) and nothing else
        IdentifyObject polygon = process(create("Area", Geometries.createPolygon(Lists.newArrayList(
                new Coordinate(-81.5, 25.5), new Coordinate(-79.5, 25.5), new Coordinate(-79.5, 26.5),
                new Coordinate(-81.5, 26.5), new Coordinate(-81.5, 25.5)))));

        // The two inside points are y=1, x=1 (11) and y=1, x=2 (12); with AVERAGE that gives (11 +
        // 12) / 2 = 11.5, and at t=1 it gives 111.5.
        assertEquals(2, polygon.getSnappedIndices().size());
        assertArrayEquals(new double[] {11.5, 111.5}, values(polygon), 1e-6);
    }

    /** An object from a section in another CRS (UTM 17N) is reprojected to the grid's before snapping. */
    @Test
    public void pointInAnotherCrsIsReprojectedOntoTheGrid() throws Exception {
        // EPSG:32617 is UTM zone 17N, so the object's coordinates are in metres, not degrees.
        CRSTransformer utm = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:32617"));
        Geometry latLon = Geometries.createPoint(Lists.newArrayList(new Coordinate(-79.9, 26.9)));
        // The geometry is converted to UTM before it is stored, so process has to take it back to
        // the grid's CRS before snapping; y=2, x=2 gives 10·2 + 2 = 22, and 122 at t=1.
        IdentifyObject point = process(new IdentifyObject(utm.getNativeCerpCRS(),
                new NamedGeometry("Well C", utm.latLonToNative(latLon)),
                Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(latLon))));

        // Nearest grid point: lon -80 (x=2), lat 27 (y=2)
        assertArrayEquals(new double[] {22, 122}, values(point), 1e-6);
    }
}
