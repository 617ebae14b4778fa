/*
 * Builds a one-point shapefile with GeoTools, opens it through ShapeModel and checks the attribute
 * list, how a list position maps to a feature attribute, and that a second, failing open throws
 * IOException and leaves the same model invalid.
 */
package gov.pelvovio.jem.spatial.model.shp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * The attribute list as its callers read it (the viewer's shapefile model selects "Feature ID" by
 * name; the subsetting wizard skips the geometry attribute and maps the rest to feature indices),
 * and a failed open throws (the wizard's try/catch).
 */
public class ShapeModelTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * The suppression covers the cast of getFeatureSource to a typed FeatureStore when the feature
     * is added.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void attributesAreTheSchemaThenFeatureId() throws Exception {
        File shp = new File(m_Folder.getRoot(), "wells.shp");
        // The spec gives a point geometry named the_geom in EPSG:4326 and a String attribute Name,
        // in that order, so they take list positions 0 and 1.
        SimpleFeatureType type = DataUtilities.createType("Point", "the_geom:Point:srid=4326,Name:String");
        ShapefileDataStore store = new ShapefileDataStore(shp.toURI().toURL());
        // createSchema writes the empty shapefile set that the feature is then added to.
        store.createSchema(type);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        builder.add(new GeometryFactory().createPoint(new Coordinate(-80.5, 25.5)));
        builder.add("Well A");
        // A null id lets the builder generate the feature id.
        List<SimpleFeature> features = Lists.newArrayList(builder.buildFeature(null));
        ((FeatureStore<SimpleFeatureType, SimpleFeature>) store.getFeatureSource()).addFeatures(DataUtilities.collection(features));
        // Disposing releases the store's hold on the files before ShapeModel opens them.
        store.dispose();

        ShapeModel model = new ShapeModel();
        assertTrue(model.open(shp.getPath()));
        // The feature id entry comes after the schema's own attributes.
        assertEquals(ImmutableList.of("the_geom", "Name", ShapefileUtil.FEATURE_ID), model.getAttributesList());
        SimpleFeature feature = (SimpleFeature) model.getFeatureCollection().toArray()[0];
        // Entry 1 of the mapping selects the Name attribute, so the point's name is read back.
        assertEquals("Well A", feature.getAttribute(model.getAttributeListMapping().get(1)));

        try {
            // newFile makes a zero-byte file, which the open must reject.
            model.open(m_Folder.newFile("empty.shp").getPath());
            fail("An empty file opened.");
        } catch (IOException e) {
            // A failed open leaves the model invalid even though the earlier open succeeded.
            assertFalse(model.isValid());
        }
    }
}
