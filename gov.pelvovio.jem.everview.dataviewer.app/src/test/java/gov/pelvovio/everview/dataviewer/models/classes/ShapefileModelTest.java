/*
 * Writes a one-feature point shapefile with a text attribute ZONE and a numeric attribute LEVEL,
 * opens it through the ShapefileModel builder, and compares the opened model with the combo
 * strings the dialog would build from the feature source's schema. The combo and the model's
 * attribute list are matched by index, so both lists must have the same length and order. Two more
 * models are then built from the opened one with builder(opened), one selecting the text attribute
 * with a NaN range and one selecting the numeric attribute. The preference store is set up before
 * the first model is built.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;

import java.awt.Color;
import java.io.File;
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
 * The Shapefile Selection dialog's attribute combo (display strings of the feature source's schema)
 * and the model's attribute list name the same attribute at one index, "Feature ID" included; a
 * text attribute, whose range is NaN, loads with no ramp items.
 */
public class ShapefileModelTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @SuppressWarnings("unchecked")
    @Test
    public void comboListsFeatureIdAndTextAttributeLoads() throws Exception {
        File shp = new File(m_Folder.getRoot(), "cells.shp");
        // The type spec gives one point geometry in EPSG:4326, one String attribute and one Double
        // attribute, which covers both the text and the numeric branch of the model.
        SimpleFeatureType type = DataUtilities.createType("Cells", "the_geom:Point:srid=4326,ZONE:String,LEVEL:Double");
        ShapefileDataStore store = new ShapefileDataStore(shp.toURI().toURL());
        store.createSchema(type);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        builder.add(new GeometryFactory().createPoint(new Coordinate(-80.5, 25.5)));
        builder.add("west");
        builder.add(1.5);
        // Passing null as the ID leaves GeoTools to generate the feature ID.
        List<SimpleFeature> features = Lists.newArrayList(builder.buildFeature(null));
        ((FeatureStore<SimpleFeatureType, SimpleFeature>) store.getFeatureSource()).addFeatures(DataUtilities.collection(features));
        // The store is disposed before the model opens the same file by its path.
        store.dispose();

        TestGrid.usePreferenceStore();
        IShapefileModel opened = ShapefileModel.builder().withFilePath(shp.getPath()).build();
        List<String> combo = Lists.transform(opened.getFeatureSource().get().getSchema().getAttributeDescriptors(),
                                             ShapefileUtil.getAttributeToStringTransformer());
        // The position of the selected name in the model's list is used as the combo index; the
        // next two assertions show that the opened model's default selection is the Feature ID
        // entry.
        int index = opened.getAttributesList().indexOf(opened.getSelectedAttributeName().get());
        assertEquals(opened.getAttributesList().size(), combo.size());
        // Combo strings carry a suffix starting with " (", so only the part before it is compared
        // with the Feature ID name.
        assertEquals(ShapefileUtil.FEATURE_ID, combo.get(index).split(" \\(")[0]);
        assertTrue(opened.isNumericAttributeSelected());

        // ZONE is text, so the range passed is NaN to NaN, and the ramp built from it must contain
        // no color items.
        IShapefileModel zone = ShapefileModel.builder(opened).withSelectedAttribute("ZONE")
            .withColorRampFromRange(new Palette("rb", new Color[] {Color.BLUE, Color.RED}), Double.NaN, Double.NaN)
            .build();
        assertFalse(zone.isNumericAttributeSelected());
        assertTrue(zone.getColorRamp().getColorItems().isEmpty());

        // the dialog's model, built on the opened one, takes a numeric attribute chosen in it
        IShapefileModel level = ShapefileModel.builder(opened).withSelectedAttribute("LEVEL").build();
        assertEquals("LEVEL", level.getSelectedAttributeName().get());
        assertTrue(level.isNumericAttributeSelected());
    }
}
