package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Saving an identify list and reading it back, for each format the factory offers: names,
 * geometry types and coordinates survive.
 */
public class IdentifyListIOTest {

    static {
        // The program starts with --add-opens java.base/java.lang for JAXB 2.2 (KML); this test JVM
        // has no such option, so JAXB is told to use plain reflection instead of injected classes.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /** The section's native CRS is projected (UTM 17N), so every file format reprojects. */
    private final CRSTransformer m_Transformer;

    public IdentifyListIOTest() throws Exception {
        m_Transformer = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:32617"));
    }

    /** An identify object in native coordinates from a lat/lon shape, as drawn on the globe. */
    private IdentifyObject create(String p_Name, Geometry p_LatLonGeometry) throws Exception {
        return new IdentifyObject(m_Transformer.getNativeCerpCRS(),
                new NamedGeometry(p_Name, m_Transformer.latLonToNative(p_LatLonGeometry)),
                Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(p_LatLonGeometry)))
                        .setValueAggregationMethod(ValueAggregationMethod.AVERAGE);
    }

    private static List<Coordinate> coords(double... p_LonLats) {
        List<Coordinate> coords = Lists.newArrayList();
        for (int i = 0; i < p_LonLats.length; i += 2) {
            coords.add(new Coordinate(p_LonLats[i], p_LonLats[i + 1]));
        }
        return coords;
    }

    private IdentifyObject point() throws Exception {
        return create("Well A", Geometries.createPoint(coords(-80.9, 26.5)));
    }

    private IdentifyObject line() throws Exception {
        return create("Canal", Geometries.createLineString(coords(-81, 25, -80.5, 25.25, -80, 25.5)));
    }

    private IdentifyObject polygon() throws Exception {
        return create("Basin", Geometries.createPolygon(coords(-81, 25, -80, 25, -80, 26, -81, 26, -81, 25)));
    }

    /** Saves the list through the format's writer and reads it back through its reader. */
    private List<IdentifyObject> saveAndOpen(String p_FileName, List<IdentifyObject> p_List) throws Exception {
        String path = new File(m_Folder.getRoot(), p_FileName).getPath();
        IdentifyListIOFactory.getIdentifyListWriter(path).save(path, p_List);
        return open(path);
    }

    private List<IdentifyObject> open(String p_Path) throws Exception {
        IdentifyListIO reader = IdentifyListIOFactory.getIdentifyListReader(p_Path);
        CountDownLatch done = new CountDownLatch(1);
        IStatus[] result = new IStatus[1];
        reader.open(p_Path, m_Transformer, new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent p_Event) {
                result[0] = p_Event.getResult();
                done.countDown();
            }
        });
        assertTrue("open job did not finish", done.await(30, TimeUnit.SECONDS));
        assertTrue(String.valueOf(result[0]) + " " + (result[0].getException()), result[0].isOK());
        return reader.getIdentifyObjects();
    }

    private static void assertSameObjects(List<IdentifyObject> p_Expected, List<IdentifyObject> p_Actual) {
        assertSameObjects(p_Expected, p_Actual, p_Expected.stream().map(IdentifyObject::getType)
                .toArray(GeometryType[]::new));
    }

    private static void assertSameObjects(List<IdentifyObject> p_Expected, List<IdentifyObject> p_Actual,
            GeometryType... p_Types) {
        assertNotNull(p_Actual);
        assertEquals(p_Expected.size(), p_Actual.size());
        for (int i = 0; i < p_Expected.size(); i++) {
            IdentifyObject expected = p_Expected.get(i);
            IdentifyObject actual = p_Actual.get(i);
            assertEquals(expected.getName(), actual.getName());
            assertEquals(p_Types[i], actual.getType());
            // Native (metre) coordinates, compared in normal form: a shapefile may turn a line into a one-part multi-line and
            // write rings clockwise; the coordinates themselves must stay.
            Coordinate[] want = expected.getGeometry().norm().getCoordinates();
            Coordinate[] got = actual.getGeometry().norm().getCoordinates();
            String message = expected.getName() + ": " + Arrays.toString(got);
            assertEquals(message, want.length, got.length);
            for (int c = 0; c < want.length; c++) {
                assertTrue(message, want[c].distance(got[c]) < 0.01);
            }
        }
    }

    @Test
    public void xmlKeepsNamesTypesAndCoordinates() throws Exception {
        List<IdentifyObject> list = Lists.newArrayList(point(), line(), polygon());
        assertSameObjects(list, saveAndOpen("list.iobj", list));
    }

    @Test
    public void kmlKeepsNamesTypesAndCoordinates() throws Exception {
        List<IdentifyObject> list = Lists.newArrayList(point(), line(), polygon());
        assertSameObjects(list, saveAndOpen("list.kml", list));
        // 2D shapes are written without an altitude, not with "NaN".
        assertFalse(new String(Files.readAllBytes(new File(m_Folder.getRoot(), "list.kml").toPath()),
                StandardCharsets.UTF_8).contains("NaN"));
    }

    /**
     * CSV is read-only (points as "name, lat, lon"), so the file is written here. Each line first
     * reads the default identify object name from the workbench preference store: an in-memory one
     * stands in for it.
     */
    @Test
    public void csvReadsNamedLatLonPoints() throws Exception {
        TestGrid.usePreferenceStore();
        File file = m_Folder.newFile("list.csv");
        Files.write(file.toPath(), "Well A, 26.5, -80.9\nWell B,25.25,-80.5\n".getBytes(StandardCharsets.UTF_8));
        List<IdentifyObject> expected = Lists.newArrayList(point(),
                create("Well B", Geometries.createPoint(coords(-80.5, 25.25))));
        assertSameObjects(expected, open(file.getPath()));
    }

    /**
     * Shapefile open asks the user for the naming attribute in a workbench dialog between its two
     * jobs, so the read side runs the reader's own extraction step on a ShapeModel of the saved
     * file (as the dialog leaves it with the "Name" attribute chosen). One file per geometry type.
     * Shapefile polygons are read as multipolygons (as GeoTools reads them), so a saved polygon
     * comes back as a one-part MULTIPOLYGON.
     */
    @Test
    public void shapefileKeepsNamesTypesAndCoordinates() throws Exception {
        String path = new File(m_Folder.getRoot(), "list.shp").getPath();
        List<IdentifyObject> list = Lists.newArrayList(point(), line(), polygon());
        IdentifyListIO writer = IdentifyListIOFactory.getIdentifyListWriter(path);
        writer.save(path, list);

        Method extract = IdentifyListIOSHP.class.getDeclaredMethod("getIdentifyObjects", ShapeModel.class,
                CRSTransformer.class, org.eclipse.core.runtime.IProgressMonitor.class);
        extract.setAccessible(true);
        String[] files = {"list_points.shp", "list_multilines.shp", "list_polygons.shp"};
        GeometryType[] types = {GeometryType.POINT, GeometryType.MULTILINE, GeometryType.MULTIPOLYGON};
        for (int i = 0; i < files.length; i++) {
            ShapeModel model = new ShapeModel();
            assertTrue(files[i], model.open(new File(m_Folder.getRoot(), files[i]).getPath()));
            model.setSelectedAttribute(model.getAttributesList().indexOf("Name"));
            @SuppressWarnings("unchecked")
            List<IdentifyObject> read = (List<IdentifyObject>) extract.invoke(writer, model, m_Transformer,
                    new NullProgressMonitor());
            assertSameObjects(list.subList(i, i + 1), read, types[i]);
        }
    }
}
