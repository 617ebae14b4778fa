/*
 * Reads a shapefile into GeometryModel form, reports its attribute types and numeric ranges, and
 * builds table columns for its features. Each method that takes a path creates its own ShapeModel,
 * opens the path, walks or inspects the features, and resets the model in a finally block, whether
 * the work returns or throws. The FEATURE_ID pseudo attribute is never read as a real field: open,
 * calculateMinMax and the table columns all take its value from ShapeModel.getFID. calculateMinMax
 * does its feature walk inside a scheduled Eclipse job and writes its result into a MinMax the
 * caller owns, so the caller must wait for the job before reading it.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;

import ucar.ma2.MAMath;

/**
 * Shapefile helpers: reading a shapefile into a GeometryModel, attribute types, attribute ranges,
 * and table data for listing features.
 */
public final class ShapefileUtil {

    /** The pseudo attribute naming features by their id number. */
    public static final String FEATURE_ID = "Feature ID";

    /**
     * Only static members are used, so no instances are made.
     */
    private ShapefileUtil() {
    }

    /**
     * The shapefile's geometries with their attribute values (as text, in the order of the
     * attribute names), in the shapefile's CRS; the first attribute is selected.
     */
    public static GeometryModel open(String p_Path) throws Exception {
        // A null CRS makes the two-argument overload fall back to the CRS the shapefile itself
        // reports.
        return open(p_Path, null);
    }

    /** As open(String), in p_CRS when it is given (one assigned to a shapefile read without a CRS). */
    public static GeometryModel open(String p_Path, CerpCRS p_CRS) throws Exception {
        ShapeModel shapeModel = new ShapeModel();
        shapeModel.open(p_Path);
        try {
            // The LinkedHashMap keeps feature order. Because geometries are the keys, a feature
            // whose geometry equals an earlier key replaces that entry's values, so the model can
            // end up with fewer entries than the file has features.
            Map<Geometry, List<String>> geometries = new LinkedHashMap<>();
            // The cancel supplier always answers false, so the walk is never stopped early.
            ShapeModel.forEach(shapeModel.getFeatureCollection(), () -> false, feature -> {
                Geometry geometry = (Geometry) feature.getDefaultGeometry();
                // A feature without a geometry gets no entry at all.
                if (geometry == null) {
                    return;
                }
                List<String> values = new ArrayList<>();
                // The values line up with getAttributesList one for one. String.valueOf turns a
                // null attribute into the text "null".
                for (String name : shapeModel.getAttributesList()) {
                    values.add(String.valueOf(FEATURE_ID.equals(name) ? ShapeModel.getFID(feature) : feature.getAttribute(name)));
                }
                geometries.put(geometry, values);
            });
            // Index 0 selects the first name in the attribute list. The map is fully filled here,
            // before reset runs in the finally block.
            return GeometryModel.builder().withCRS(p_CRS != null ? p_CRS : shapeModel.getCerpCRS()).withGeometry(geometries)
                                .withAttributeNames(shapeModel.getAttributesList()).withSelectedAttribute(0).build();
        } finally {
            shapeModel.reset();
        }
    }

    /** The Java class of each attribute's values, by attribute name. */
    public static Map<String, Class<?>> getAttributeTypes(String p_Path) throws IOException {
        ShapeModel shapeModel = new ShapeModel();
        shapeModel.open(p_Path);
        try {
            Map<String, Class<?>> types = new LinkedHashMap<>();
            for (Map.Entry<String, AttributeType> entry : shapeModel.getAttributeTypes().entrySet()) {
                // getBinding gives the Java class that holds the attribute's values, for example
                // Double for a decimal field.
                types.put(entry.getKey(), entry.getValue().getBinding());
            }
            return types;
        } finally {
            shapeModel.reset();
        }
    }

    /**
     * Schedules a job that puts the smallest and largest value of the numeric attribute (or of
     * the feature id numbers, for FEATURE_ID) over all features into p_MinMax; the listener hears
     * when it is done.
     */
    public static Job calculateMinMax(final String p_Path, final String p_Attribute,
                                      IJobChangeListener p_Listener, final MAMath.MinMax p_MinMax) {
        // The null check runs before the job exists, so the error is thrown in the caller's thread
        // and not inside the job.
        Preconditions.checkNotNull(p_MinMax, "argument cannot be null.");
        Job job = new Job("Calculating range of " + p_Attribute) {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                ShapeModel shapeModel = new ShapeModel();
                try {
                    // A failed open becomes an ERROR status rather than an exception. p_MinMax is
                    // left as it was.
                    shapeModel.open(p_Path);
                } catch (IOException e) {
                    return new Status(IStatus.ERROR, "gov.pelvovio.jem.spatial", "Unable to open shapefile " + p_Path, e);
                }
                try {
                    boolean isFID = FEATURE_ID.equals(p_Attribute);
                    // Starting at +infinity and -infinity, the first number replaces both ends.
                    // For example, the values 3, -2 and 7 leave range = {-2, 7}.
                    double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
                    // Passing the monitor's isCanceled lets a user cancel stop the walk between
                    // features.
                    ShapeModel.forEach(shapeModel.getFeatureCollection(), p_Monitor::isCanceled, feature -> {
                        Object value = isFID ? ShapeModel.getFID(feature) : feature.getAttribute(p_Attribute);
                        // Text, null and NaN values are skipped, so a NaN can never take over min
                        // or max.
                        if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())) {
                            range[0] = Math.min(range[0], ((Number) value).doubleValue());
                            range[1] = Math.max(range[1], ((Number) value).doubleValue());
                        }
                    });
                    // A cancelled walk returns before p_MinMax is written, so a partial range is
                    // never stored.
                    if (p_Monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    // If no numeric value was seen, range stays {+inf, -inf}. Then min is greater
                    // than max, and both results become NaN.
                    p_MinMax.min = range[0] <= range[1] ? range[0] : Double.NaN;
                    p_MinMax.max = range[0] <= range[1] ? range[1] : Double.NaN;
                    return Status.OK_STATUS;
                } finally {
                    shapeModel.reset();
                }
            }
        };
        // The listener is added before schedule, so it hears the job from its start.
        if (p_Listener != null) {
            job.addJobChangeListener(p_Listener);
        }
        job.schedule();
        return job;
    }

    /** "name (Type)" for an attribute. */
    public static Function<AttributeDescriptor, String> getAttributeToStringTransformer() {
        // For example, a descriptor named DEPTH bound to Double gives "DEPTH (Double)".
        return descriptor -> String.format("%s (%s)", descriptor.getLocalName(),
                                           descriptor.getType().getBinding().getSimpleName());
    }

    /** A feature table with one column per attribute name the supplier gives at the time. */
    public static ITableViewerData<SimpleFeature> createTableData(final Supplier<Collection<String>> p_AttributeNames) {
        return new AbstractTableViewerData<SimpleFeature>() {
            @Override
            public ImmutableList<ITableViewerColumnData<SimpleFeature>> getColumnData() {
                List<ITableViewerColumnData<SimpleFeature>> columns = Lists.newArrayList();
                // The supplier is asked again on each call, so the columns follow the attribute
                // names current at that moment.
                for (final String name : p_AttributeNames.get()) {
                    columns.add(new ReadOnlyTableViewerColumnData<SimpleFeature>() {
                        @Override
                        public String getText() {
                            return name;
                        }

                        @Override
                        public Object getValue(SimpleFeature p_Feature) {
                            // This is the same FEATURE_ID rule that open uses, so table cells and
                            // model values agree.
                            return FEATURE_ID.equals(name) ? ShapeModel.getFID(p_Feature) : p_Feature.getAttribute(name);
                        }
                    });
                }
                // The column list is copied into an immutable list, so callers cannot change it.
                return ImmutableList.copyOf(columns);
            }
        };
    }
}
