/*
 * Turns shapefile models reported by the data model into globe layers, and keeps those layers in
 * step with later model, layer and preference changes. propertyChange routes events to handlers.
 * An added-models event schedules one background job per model; each job calls createLayer, which
 * reprojects every feature to lat/lon, builds surface shapes and labels, and, for numeric
 * attributes, a cached legend image. When all jobs finish, a second job adds the layers to the
 * world wind model and may zoom to them. Removals and selections are mirrored between the two
 * models by matching a model's dataset name to a layer's name. Preference changes rebuild legends
 * or restyle shapes, labels or point circles in place, and each restyle ends with a refresh of the
 * world wind model.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.Annotation;
import gov.nasa.worldwind.render.AnnotationAttributes;
import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.SurfaceCircle;
import gov.nasa.worldwind.render.SurfaceShape;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.ShapefileAnnotationsLayer;
import gov.pelvovio.everview.dataviewer.util.layers.ShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.ShapefileShapesLayer;
import gov.pelvovio.everview.dataviewer.util.layers.SurfaceShapes;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ILegendConfig;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Legend;
import gov.pelvovio.jem.everview.dataviewer.colorramp.LegendConfig;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.awt.Font;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

/**
 * Handles shapefile related events from the {@link IDataModel} and the {@link IWorldWindModel}.
 *
 */
class ShapefileDataLoadedManager extends AbstractManager {

  /**
   * Keys for values stored on shapefile layers. AVKeys#toString() is prefixed with the simple name
   * of this class.
   */
  private enum AVKeys {
    /**
     * Stored on each shapes layer by createLayer; refreshShapes reads it back so that layers
     * colored by the color ramp keep their colors.
     */
    IS_NUMERIC,
    ;

    @Override
    public String toString() {
      // The class-name prefix keeps the key apart from other values on the same layer, e.g.
      // "ShapefileDataLoadedManager.IS_NUMERIC".
      return String.format("%s.%s", ShapefileDataLoadedManager.class.getSimpleName(), super.toString());
    }
  }

  /**
   * The shape type for this manager.
   */
  private static final SurfaceShapes.ShapeType SHAPE_TYPE = SurfaceShapes.ShapeType.SHAPEFILE;

  /**
   * A method to adjust the thresholds for displaying shapefile annotations (i.e., labels) based
   * upon the larger extent of the {@link Sector}. The value is adjusted by
   * {@link Pref#GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR} and then converted to meters.
   *
   * @param p_Sector the {@link Sector} bounding shapefile annotations
   * @return the maximum altitude (in meters)
   */
  private static double calculateMaxAltitudeFromSector(final Sector p_Sector) {
    final double deltaLatDegrees = p_Sector.getDeltaLatDegrees();
    final double deltaLonDegrees = p_Sector.getDeltaLonDegrees();
    final double maxDelta = Math.max(deltaLatDegrees, deltaLonDegrees);
    // The preference is read on every call, so refreshAnnotations picks up a changed factor when
    // it recomputes the altitude.
    final Double maxAltitudeFactor = Pref.GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR.getDouble();
    // Only the larger of the two extents counts. Example: a sector 3° tall and 2° wide with a
    // factor of 1.5 gives 3 × 1.5 × 2.0e6 = 9,000,000 m, the altitude above which the annotation
    // layer stops being active.
    final double maxAltitude = maxDelta * maxAltitudeFactor * 2.0e6;
    return maxAltitude;
  }

  /**
   * Utility method to return the shapefile attribute(s) used to bin the shapefile's features.
   *
   * @param p_ShapefileModel the {@link IShapefileModel} to get the selected attribute(s) for
   * @return a {@link String} denoting the shapefile's selected attribute(s)
   */
  private static String getAttributeName(final IShapefileModel p_ShapefileModel) {
    // The alias wins when present; otherwise the selected attribute name is used, and a model with
    // neither gets the "Feature ID" marker that createLayer labels by.
    return p_ShapefileModel.getSelectedAttributeAlias().orElseGet(() -> p_ShapefileModel.getSelectedAttributeName().orElse("Feature ID"));
  }

  /**
   * Utility method to return the name of the shapefile by either the alias or filename part
   * of the path.
   *
   * @param p_ShapefileModel the {@link IShapefileModel} to get the name for
   * @return a {@link String} denoting the shapefile's name (alias or filename)
   */
  private static String getFileName(final IShapefileModel p_ShapefileModel) {
    // Without an alias, the file path is cut to its bare name, e.g. "/data/canals.shp" becomes
    // "canals".
    return p_ShapefileModel.getDatasetAlias().orElse(Files.getNameWithoutExtension(p_ShapefileModel.getFilePath().get()));
  }

  /**
   * Utility method to return the shapefile's layer name.
   *
   * @param p_ShapefileModel the {@link IShapefileModel} to get the layer name for
   * @return a {@link String} denoting the layer's name
   */
  private static String getLayerName(final IShapefileModel p_ShapefileModel) {
    // Gives e.g. "canals: DEPTH". createLayer uses this as the shapes layer name and as the base
    // of the ".annotations" and ".legend" layer names.
    return String.format("%s: %s", getFileName(p_ShapefileModel), getAttributeName(p_ShapefileModel));
  }

  /**
   * Utility method to return the series name for the {@link Legend}.
   *
   * @param p_SectionID the section's ID
   * @param p_ShapefileModel the {@link IShapefileModel} to get the series name for
   * @return a {@link String} denoting the series name
   */
  private static String getLegendSeriesName(final int p_SectionID, final IShapefileModel p_ShapefileModel) {
    // The preference key is the series-name key with the section ID appended, so each section has
    // its own override. A stored value equal to the text "NULL" means no override, and the dataset
    // name is kept.
    final String customValue = Pref.getStore().getString(PrefKey.UI_LEGEND_SERIES_NAME.toString() + p_SectionID);
    String returnedValue = p_ShapefileModel.getDatasetName();
    if (!Objects.equal(customValue, "NULL")) {
      returnedValue = customValue;
    }
    // Abbreviation applies to whichever name was chosen, custom or dataset.
    returnedValue = Abbreviation.of(returnedValue, Pref.ABBREVIATE_LEGEND_VARIABLE);
    return returnedValue;
  }

  /**
   * Utility method to return the unit(s) for the {@link Legend}.
   *
   * @param p_SectionID the section's ID
   * @param p_ShapefileModel the {@link IShapefileModel} to get the series unit(s) for
   * @return a {@link String} denoting the series unit(s)
   */
  private static String getLegendUnits(final int p_SectionID, final IShapefileModel p_ShapefileModel) {
    // Same per-section lookup as the series name; "NULL" again means no custom units.
    final String customValue = Pref.getStore().getString(PrefKey.UI_LEGEND_UNITS.toString() + p_SectionID);
    String returnedValue = getAttributeName(p_ShapefileModel);
    if (!Objects.equal(customValue, "NULL")) {
      returnedValue = customValue;
    }
    // The chosen text is placed into the section's units format string, e.g. a format of "[%s]"
    // would turn "DEPTH" into "[DEPTH]".
    return String.format(DataLoadedManagerUtil.getLegendUnitsFormat(p_SectionID), returnedValue);
  }

  /**
   * The {@link IDataModel} for the manager. The {@link IDataModel} is queried for data values and
   * settings.
   */
  private final IDataModel m_DataModel;

  /**
   * The {@link CerpCRS} of WorldWind, used for transforming geometries from CRS to CRS to put
   * geometries onto the globe.
   */
  private final CerpCRS m_WorldWindCRS;

  /**
   * The {@link IWorldWindModel} for the manager. The {@link IWorldWindModel} is manipulated to
   * display changes on the globe.
   */
  private final IWorldWindModel m_WorldWindModel;

  /**
   * Creates the manager.
   *
   * @param p_DataModel the {@link IDataModel}
   * @param p_WorldWindModel the {@link IWorldWindModel}
   */
  ShapefileDataLoadedManager(
      final IDataModel p_DataModel,
      final IWorldWindModel p_WorldWindModel) {
    // The base class receives the same two models; this class keeps its own typed references for
    // the handlers below.
    super(p_DataModel, p_WorldWindModel);
    m_DataModel = p_DataModel;
    m_WorldWindModel = p_WorldWindModel;

    try {
      // The lat/lon CRS that every feature is reprojected into. createLayer compares each
      // shapefile's CRS with it and skips reprojection when they are equal. Failing to build it is
      // fatal, since no layer could be placed.
      m_WorldWindCRS = CerpCRSFactory.getCerpCRS("EPSG:4326");
    } catch (final Exception e) {
      final String message = "The sky is falling. Unable to create LatLon CRS.";
      log.error("The sky is falling. Unable to create LatLon CRS.", e);
      throw new RuntimeException("The sky is falling. Unable to create LatLon CRS.", e);
    }

    // Logged once per construction so the wired models can be checked in debug output.
    log.debug(MoreObjects.toStringHelper("models")
        .add("dataModel", m_DataModel)
        .add("wwModel", m_WorldWindModel)
        .toString());
  }

  /**
   * Called from {@link #handleDataModelShapefilesAdded(PropertyChangeEvent)}. Performs a CRS
   * transformation on the supplied geometry and creates an {@link ShapefileLayer} to be added to
   * the globe.
   *
   * @param p_ShapefileModel the {@link IShapefileModel} for the {@link FeatureCollection} created
   *        from GeoTools
   * @param p_Monitor the {@link IProgressMonitor} for reporting on the progress of first
   *        transforming the features located in the shapefile into 'FROM' the CerpCRS and 'TO' the
   *        {@link #m_WorldWindCRS}
   * @return an {@link Optional} containing a {@link ShapefileLayer} if the geometry was
   *         successfully transformed and a {@link Layer} was created, or empty if cancelled
   * @throws Exception if the {@link ShapefileLayer} could not be created
   * @throws OperationNotFoundException if the coordinate transformation could not be created
   * @throws FactoryException if the CRS of the shapefile could not be created
   */
  private Optional<IShapefileLayer> createLayer(final IShapefileModel p_ShapefileModel, final IProgressMonitor p_Monitor)
      throws Exception, OperationNotFoundException, FactoryException {
    // Starts as an indeterminate task (-1) until the feature count is known; it is restarted at
    // the filtering step with that count, so each feature then reports one unit of work.
    Logging.beginTask(p_Monitor, "Filtering features...", -1);

    final ShapefileLayer.Builder layerBuilder = ShapefileLayer.builder();
    final Set<SurfaceShape> surfaceShapes = Sets.newHashSet();
    final Set<Annotation> surfaceAnnotations = Sets.newHashSet();
    // A one-element array holds the running union of feature sectors. It stays null when no
    // feature yields any location.
    final Sector[] boundingSector = new Sector[1];

    // "Feature ID" serves as a marker: with no selected attribute, features are labeled by their
    // FID rather than by an attribute value (see the branch on featureValue).
    final String attributeName = p_ShapefileModel.getSelectedAttributeName().orElse("Feature ID");
    // The cache name is the directory prefix under which createLegendLayer looks for or writes the
    // legend image.
    final String cacheName = WorldWindUtil.getDataCacheName(p_ShapefileModel);

    long vertexCount = 0;
    boolean warned = false;

    CerpCRS shapeCRS = null;
    // The shapefile CRS is rebuilt from WKT through the same factory that made m_WorldWindCRS, so
    // the equality test below compares like with like. get() requires the model to carry a CRS.
    final String wkt = p_ShapefileModel.getCerpCRS().get().getGeotoolsCRS().toWKT();
    if (wkt != null) {
      shapeCRS = CerpCRSFactory.getCerpCRSFromWKT(wkt);
    }
    CoordinateTransformer transformer = null;
    // A transformer is created only when the CRSs differ. A null transformer means geometries are
    // already lat/lon and are used as they are.
    if (!Objects.equal(shapeCRS, m_WorldWindCRS)) {
      transformer = new CoordinateTransformer(shapeCRS, m_WorldWindCRS);
    }

    final FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = p_ShapefileModel.getFilteredFeatureCollection().get();
    Logging.beginTask(p_Monitor, String.format("Extracting %s features from shapefile...", featureCollection.size()), featureCollection.size());
    // A missing load source counts as the loader dialog, so warnings and focusing apply unless
    // another load source was explicitly set.
    final boolean fromLoaderDialog = Objects.equal(m_DataModel.getLoadSource().orElse(LoadSource.LOADER_DIALOG), LoadSource.LOADER_DIALOG);
    // Warns at 500 or more features and sets warned, which suppresses the vertex-count warning
    // after the loop, so each layer shows at most one performance warning.
    if (fromLoaderDialog && featureCollection.size() >= 500) {
      fireWarnMessage(String.format("The number of features (%s) may cause performance of the application to degrade.", featureCollection.size()));
      warned = true;
    }

    // One color ramp serves every feature, so values map to colors on a single scale.
    final ColorRamp colorRamp = p_ShapefileModel.getColorRamp();

    // geomType is taken from the first transformed feature and reused for every later feature's
    // default attributes and label position.
    GeometryType geomType = null;
    SurfaceShapes.ShapeType shapeType = SHAPE_TYPE;
    // One AnnotationAttributes instance is shared by every label in this layer; refreshAnnotations
    // later replaces it on all labels at once.
    final AnnotationAttributes annotationAttributes = SurfaceShapes.createAnnotationAttributes(shapeType);
    // try-with-resources closes the feature iterator on normal exit, on an exception and on the
    // early return after cancellation.
    try (FeatureIterator<SimpleFeature> features = featureCollection.features()) {
      while (features.hasNext()) {
        final SimpleFeature feature = features.next();

        Object featureValue;
        // The string comparison picks FID labeling only for the marker value set above.
        if (Objects.equal("Feature ID", attributeName)) {
          featureValue = Integer.valueOf(ShapeModel.getFID(feature));
        } else {
          featureValue = feature.getAttribute(attributeName);
        }
        // String.valueOf turns a missing attribute value into the text "null", so such features
        // still get a label.
        final String featureName = String.valueOf(featureValue);

        // A feature without a geometry aborts the whole layer. The job catches the resulting
        // exception and reports it as an error status.
        final Geometry shpGeometry = Preconditions.checkNotNull((Geometry) feature.getDefaultGeometry(), "Default geometry for feature %s is missing!", featureName);
        try {
          final Geometry shpGeometryLatLon;
          if (transformer == null) {
            shpGeometryLatLon = shpGeometry;
          } else {
            shpGeometryLatLon = transformer.transform(shpGeometry);
          }

          if (geomType == null) {
            geomType = GeometryType.getType(shpGeometryLatLon);
          }

          // Starts from the defaults for the geometry type; only the numeric branch below
          // overrides the colors.
          final ShapeAttributes shapeAttributes = SurfaceShapes.getDefaultAttributes(geomType, shapeType);
          // A numeric attribute is colored by the color ramp; otherwise the default colors are kept.
          if (p_ShapefileModel.isNumericAttributeSelected()) {
            // The value is cast to Number because the model reports a numeric attribute. The same
            // Material goes to interior and outline, so a feature is both filled and edged in its
            // ramp color.
            final Material material = new Material(colorRamp.getColorForValue((Number) featureValue, null));
            shapeAttributes.setInteriorMaterial(material);
            shapeAttributes.setOutlineMaterial(material);
          }
          final Optional<ShapeAttributes> shapeAttributesOpt = Optional.ofNullable(shapeAttributes);
          final Set<? extends SurfaceShape> shapes = SurfaceShapes.createShapes(shpGeometryLatLon, shapeType, shapeAttributesOpt);
          for (final SurfaceShape shape : shapes) {
            // createShapes may yield null entries; they are skipped here and in the location loop
            // below.
            if (shape == null) {
              continue;
            }
            shape.setMinAndMaxEdgeIntervals(0, 0);
          }
          surfaceShapes.addAll(shapes);

          // Each feature gets exactly one label, even when its geometry produced several shapes,
          // placed at the position SurfaceShapes picks for the geometry type.
          final Position annotationPositionForGeometry = SurfaceShapes.getAnnotationPositionForGeometry(shpGeometryLatLon, Optional.of(geomType));
          final GlobeAnnotation globeAnnotation = new GlobeAnnotation(featureName, annotationPositionForGeometry, annotationAttributes);
          surfaceAnnotations.add(globeAnnotation);

          for (final SurfaceShape shape : shapes) {
            if (shape == null) {
              continue;
            }
            // Locations are asked of each shape against the current globe and are used only to
            // grow the bounding sector and count vertices.
            final Iterable<? extends LatLon> locationsIterable = shape.getLocations(m_WorldWindModel.getModel().getGlobe());
            List<? extends LatLon> locations = Lists.newArrayList();
            if (locationsIterable != null) {
              locations = Lists.newArrayList(locationsIterable);
            }
            // When a shape reports no locations, points and multipoints fall back to their raw
            // coordinates so they still count toward bounds and vertices; other geometry types add
            // nothing.
            if (locations.isEmpty()) {
              if (Objects.equal(GeometryType.POINT, geomType)) {
                locations = Lists.newArrayList(WorldWindGeometry.toPosition(shpGeometryLatLon.getCoordinate()));
              } else if (Objects.equal(GeometryType.MULTIPOINT, geomType)) {
                locations = Lists.newArrayList(WorldWindGeometry.toPositions(Lists.newArrayList(shpGeometryLatLon.getCoordinates())));
              }
            }
            if (!locations.isEmpty()) {
              // Sectors accumulate by union. Example: 25–26°N, 80–81°W joined with 27–28°N,
              // 81–82°W gives 25–28°N, 80–82°W.
              final Sector sector = Sector.boundingSector(locations);
              if (boundingSector[0] == null) {
                boundingSector[0] = sector;
              } else {
                boundingSector[0] = boundingSector[0].union(sector);
              }
              // vertexCount sums locations over all shapes of all features; it drives the warning
              // below and the final log line.
              vertexCount += locations.size();
            }
          }

        } catch (TransformException e) {
          // The cause is rethrown with the feature name, geometry type, abbreviated coordinates
          // and attribute, which stops the whole layer.
          final String message = String.format("Unable to transform feature '%s' with geometry (type: %s; coords: %s) from attribute %s",
              featureName, shpGeometry.getGeometryType(), Arrays.toString(Logging.abbreviate(shpGeometry.getCoordinates())), attributeName);
          throw new TransformException(message, e);
        } finally {
          // Runs after every feature, including one that failed. A cancelled monitor ends with an
          // empty result, which the job treats as no layer to add.
          if (p_Monitor.isCanceled()) {
            return Optional.empty();
          }
          p_Monitor.worked(1);
        }
      }
    }

    // The vertex warning fires at 50,000 or more only for loader-dialog loads that did not already
    // get the feature-count warning.
    if (!warned && fromLoaderDialog && vertexCount >= 50000) {
      fireWarnMessage(String.format("The number of vertices (%s) may cause performance of the application to degrade.", vertexCount));
    }

    // Create shapefile layer.
    final String layerName = getLayerName(p_ShapefileModel);
    // The shapes layer holds every surface shape; picking is disabled on it.
    final RenderableLayer shapesLayer = new ShapefileShapesLayer();
    shapesLayer.addRenderables(surfaceShapes);
    shapesLayer.setName(layerName);
    shapesLayer.setValue(gov.nasa.worldwind.avlist.AVKey.NAME, layerName);
    // Records whether the ramp colored these shapes, so later color-preference changes skip this
    // layer.
    shapesLayer.setValue(AVKeys.IS_NUMERIC.toString(), p_ShapefileModel.isNumericAttributeSelected());
    shapesLayer.setPickEnabled(false);

    // Create text label annotation layer.
    final AnnotationLayer annotationLayer = new ShapefileAnnotationsLayer();
    annotationLayer.addAnnotations(surfaceAnnotations);
    final String annotationLayerName = String.format("%s.annotations", layerName);
    annotationLayer.setName(annotationLayerName);
    annotationLayer.setValue(gov.nasa.worldwind.avlist.AVKey.NAME, annotationLayerName);
    // Labels start visible only when the label preference is on; the altitude limit below further
    // hides them when zoomed out.
    annotationLayer.setEnabled(Pref.GLOBE_VIEW_SHPLABEL_ENABLE.getBoolean());
    // The altitude limit comes from the union of all feature sectors, so larger data sets keep
    // labels visible from higher up.
    final double maxAltitudeFromSector = calculateMaxAltitudeFromSector(boundingSector[0]);
    annotationLayer.setMaxActiveAltitude(maxAltitudeFromSector);
    annotationLayer.setPickEnabled(false);

    // Create legend layer.
    final Optional<Layer> legendLayer = createLegendLayer(p_ShapefileModel, cacheName);
    if (legendLayer.isPresent()) {
      final String legendLayerName = String.format("%s.legend", layerName);
      legendLayer.get().setName(legendLayerName);
      legendLayer.get().setValue(gov.nasa.worldwind.avlist.AVKey.NAME, legendLayerName);
    }

    // The composite layer is named by the dataset name, not by layerName. That name is the key the
    // remove, select and legend-refresh handlers use to match layers to models.
    final String shapefileLayerName = p_ShapefileModel.getDatasetName();
    final IShapefileLayer shapefileLayer =
        layerBuilder.withName(shapefileLayerName)
            .withShapesLayer(shapesLayer)
            .withAnnotationLayer(annotationLayer)
            .withBoundingSector(boundingSector[0])
            .withLegendLayer(legendLayer.orElse(null))
            .build();
    log.info(new StringBuilder("Vertices: ").append(vertexCount).toString());
    return Optional.of(shapefileLayer);
  }

  /**
   * Called from {@link #createLayer(IShapefileModel, IProgressMonitor)}. Creates a {@link Layer} for the legend, used
   * when creating a {@link ShapefileLayer}.
   *
   * @param p_ShapefileModel the {@link IShapefileModel} for the legend
   * @param p_CacheName the directory for the {@link Legend} file
   * @return an {@link Optional} containing the {@link Layer}
   * @throws Exception if the {@link File} for the {@link Legend} could not be created
   */
  private Optional<Layer> createLegendLayer(final IShapefileModel p_ShapefileModel, final String p_CacheName)
      throws Exception {
    // If the attribute is numeric, create a legend.
    if (!p_ShapefileModel.isNumericAttributeSelected()) {
      // No legend for non-numeric attributes, so handleUpdateShapefileLegends puts no entry for
      // such layers.
      return Optional.empty();
    }

    final int sectionID = m_DataModel.getSectionID();

    RenderedImage legend = null;
    final ColorRamp colorRamp = p_ShapefileModel.getColorRamp();
    final ILegendConfig config =
        LegendConfig.builder()
            .withColorRamp(colorRamp)
            .withForeground(Pref.LEGEND_FOREGROUND_FONT_COLOR.getColor())
            .withBackground(Pref.LEGEND_BACKGROUND_FONT_COLOR.getColor())
            .withAutomaticIntervalLabelCount((colorRamp.getColorItems().size() <= 1) ? 1 : Pref.COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS.getInteger())
            .withColorItemClassNamesShown(Pref.SHOW_COLOR_RAMP_CLASS_NAMES.getBoolean())
            .withValueGroupingEnabled(DataLoadedManagerUtil.getLegendValueGroupingEnabled(sectionID))
            .withDimensions(Pref.LEGEND_WIDTH.getInteger(), Pref.LEGEND_HEIGHT.getInteger())
            .withDimensionsMax(Pref.LEGEND_MAX_WIDTH.getInteger(), Pref.LEGEND_MAX_HEIGHT.getInteger())
            .withFontSizeHint(Math.max(Pref.COLOR_RAMP_LEGEND_MIN_FONT_SIZE.getInteger(), DataLoadedManagerUtil.getLegendValuesFontSize(sectionID)))
            .withFontStyle(Font.BOLD)
            .withFontName("Helvetica")
            .withTrailingDigitsHint(DataLoadedManagerUtil.getLegendTrailingDigits(sectionID))
            .withLabelPosition(Pref.LEGEND_LABEL_ORIENTATION.getInteger())
            .withSeriesLabels(getLegendSeriesName(m_DataModel.getSectionID(), p_ShapefileModel), getLegendUnits(sectionID, p_ShapefileModel))
            .withGapsVisible(Pref.COLOR_RAMP_LEGEND_SHOW_GAPS.getBoolean())
            .build();
    // The cache file name is derived from a hash of the full config, so an image is only generated
    // when no cached file matches that hash.
    final String legendExtension = String.format(DataLoadedManagerUtil.getLegendFilenameFormat(), WorldWindUtil.getHashString(config));
    final boolean legendFileExists = WorldWind.getDataFileStore().findFile(p_CacheName + legendExtension, false) != null;

    if (Debug.debug()) {
      log.debug(String.format("%s, exists=%s", legendExtension, legendFileExists));
    }

    // The image is built and written only when it is not cached; otherwise legend stays null and
    // is read back from the cache further down.
    if (!legendFileExists) {
      final File legendFile = WorldWind.getDataFileStore().newFile(p_CacheName + legendExtension);

      legend = Legend.create(config);

      try {
        // checkNotNull turns a missing image or file into a NullPointerException, caught below and
        // rethrown as an Exception carrying the file, image type and image.
        ImageIO.write(Preconditions.checkNotNull(legend, "Legend image could not be generated."), DataLoadedManagerUtil.getImageType(), Preconditions.checkNotNull(legendFile,
            "Legend file could not be created in cache."));
      } catch (final Throwable t) {
        final String message = "Unable to write legend image to disk. ";
        log.error(MoreObjects.toStringHelper(message)
            .add("file", legendFile)
            .add("type", DataLoadedManagerUtil.getImageType())
            .add("legend", legend)
            .toString(), t);
        throw new Exception(MoreObjects.toStringHelper(t)
            .add("file", legendFile)
            .add("type", DataLoadedManagerUtil.getImageType())
            .add("legend", legend)
            .toString(),
            t);
      }
    }

    // The URL is looked up again after any write; a failed lookup is reported as an error rather
    // than returning a legend-less layer.
    final URL legendURL = WorldWind.getDataFileStore().findFile(p_CacheName + legendExtension, false);

    if (legendURL == null) {
      final String message = "Unable to get URL to legend image.";
      log.error(message);
      throw new Exception(
          MoreObjects.toStringHelper(message).add(
              "cache", p_CacheName).add(
                  "type", DataLoadedManagerUtil.getImageType()).add(
                      "legend", legend).toString());
    }

    // Cached path: the image is read back only for its width and height, which setupLegend needs.
    if (legend == null) {
      try {
        legend = ImageIO.read(legendURL);
      } catch (final IOException e) {
        final String message = "Unable to retrieve legend from file.";
        log.error(message, e);
        throw new Exception(MoreObjects.toStringHelper(message)
            .add("cache", p_CacheName)
            .add("type", DataLoadedManagerUtil.getImageType())
            .add("legendURL", legendURL)
            .toString());
      }
    }

    // ImageIO.read returns null when no registered reader accepts the data, so this covers a
    // cached file that cannot be decoded.
    if (legend == null) {
      final String message = "Unable to get legend image.";
      log.error(message);
      throw new Exception(
          MoreObjects.toStringHelper(message).add(
              "cache", p_CacheName).add(
                  "type", DataLoadedManagerUtil.getImageType()).add(
                      "legendURL", legendURL).toString());
    }

    // The legend layer is built from the cached file URL and the image size.
    final Layer legendLayer = DataLoadedManagerUtil.setupLegend(legendURL, legend.getWidth(), legend.getHeight());
    return Optional.of(legendLayer);
  }

  /**
   * Handles {@link DataModelEvent#SHAPEFILE_MODELS_ADDED} events by creating an
   * {@link IShapefileLayer} for each model and adding them to the {@link IWorldWindModel}.
   *
   * @param p_Event the {@link PropertyChangeEvent} corresponding to
   *        {@link DataModelEvent#SHAPEFILE_MODELS_ADDED}
   */
  @SuppressWarnings("unchecked")
  private void handleDataModelShapefilesAdded(final PropertyChangeEvent p_Event) {
    // The new value of this event carries the added models.
    final Collection<IShapefileModel> models = (Collection<IShapefileModel>) p_Event.getNewValue();
    // A concurrent set, because the layer jobs run on separate worker threads and add to it
    // simultaneously.
    final Set<IShapefileLayer> layers = Sets.newConcurrentHashSet();

    // Each layer job is attached to this group with one unit of work, so the group's total equals
    // the number of models.
    final IProgressMonitor progressGroup = Job.getJobManager().createProgressGroup();
    Logging.beginTask(progressGroup, "Adding Shapefile Overlays...", models.size());
    final Set<Job> layerJobs = Sets.newHashSet();
    for (final IShapefileModel model : models) {
      // The job name shows the alias or the full file path, plus the selected attribute.
      final String name = String.format("Creating overlay for %s: %s", model.getDatasetAlias().orElse(model.getFilePath().get()), getAttributeName(model));
      final Job layerJob = new Job(name) {

        @Override
        public boolean belongsTo(final Object p_Family) {
          // Belonging to the DATA_LOAD family lets family-wide job-manager calls, such as join or
          // cancel, include these jobs.
          return Objects.equal(p_Family, JobFamily.DATA_LOAD);
        }

        @Override
        protected IStatus run(final IProgressMonitor p_Monitor) {
          try {
            // An empty result, after a cancel, adds nothing; any exception becomes an ERROR status
            // instead of escaping the worker thread.
            final Optional<IShapefileLayer> layer = createLayer(model, p_Monitor);
            if (layer.isPresent()) {
              layers.add(layer.get());
            }
          } catch (final Exception e) {
            final String message = new StringBuilder("Unable to create layer. ").append(e.getMessage()).toString();
            log.error(message, e);
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
          }
          return Status.OK_STATUS;
        }

      };
      // The group must be set before schedule, so the job's progress counts toward the shared
      // group.
      layerJob.setProgressGroup(progressGroup, 1);
      layerJob.schedule();
      layerJobs.add(layerJob);
    }

    // Wait until every layer job has finished.
    while (!layerJobs.isEmpty()) {
      Job remove = null;
      for (final Job job : layerJobs) {
        // An Eclipse Job's result stays null until the job has finished running.
        if (job.getResult() != null) {
          remove = job;
          break;
        }
      }
      if (remove != null) {
        layerJobs.remove(remove);
      }
      try {
        Thread.sleep(10);
      } catch (final InterruptedException e) {
        final String message = String.format("Unable to wait on shapefile layer jobs.");
        log.error(message, e);
        break;
      }
    }

    final String jobName = "Adding layers to globe.";
    // All finished layers are added to the globe together in one job.
    final Job addJob = new Job(jobName) {

      @Override
      public boolean belongsTo(final Object p_Family) {
        return Objects.equal(p_Family, JobFamily.DATA_LOAD);
      }

      @Override
      protected IStatus run(final IProgressMonitor p_Monitor) {
        Logging.beginTask(p_Monitor, jobName, -1);
        // Point size is applied after adding so that newly created point circles also take the
        // current size preference.
        m_WorldWindModel.addShapefileDataLayer(layers);
        refreshSurfaceShapesPointSize();
        // Focusing happens only for loader-dialog loads with the focus preference on. getBounds
        // may be empty, e.g. when every layer job failed, and then the view is left alone.
        final boolean fromLoaderDialog = Objects.equal(m_DataModel.getLoadSource().orElse(LoadSource.LOADER_DIALOG), LoadSource.LOADER_DIALOG);
        final boolean zoomAndFocus = Pref.DATA_LOAD_FOCUS_DATA_ENABLE.getBoolean();
        if (fromLoaderDialog && zoomAndFocus) {
          log.info("Focusing shapefile layer(s)...");
          final Sector bounds = Sectors.getBounds(layers).orElse(null);
          if (bounds != null) {
            m_WorldWindModel.setCenterOn(bounds);
            m_WorldWindModel.setZoomTo(bounds);
          }
        }
        return Status.OK_STATUS;
      }

    };
    // The rule is tied to this section's ID; Eclipse runs jobs whose rules conflict one at a time.
    addJob.setRule(new DataLoadSchedulingRule(m_DataModel.getSectionID()));
    // Marks the job as user-initiated so its progress is shown to the user.
    addJob.setUser(true);
    addJob.schedule();
  }

  /**
   * Handles {@link DataModelEvent#SHAPEFILE_MODELS_REMOVED}.
   *
   * @param p_Event the {@link PropertyChangeEvent}
   */
  private void handleDataModelShapefilesRemoved(final PropertyChangeEvent p_Event) {
    @SuppressWarnings("unchecked")
    final Collection<IShapefileModel> models = (Collection<IShapefileModel>) p_Event.getOldValue();
    final Set<String> datasetNames = Sets.newHashSet();
    for (final IShapefileModel model : models) {
      datasetNames.add(model.getDatasetName());
    }
    final Set<IShapefileLayer> toRemove = Sets.newHashSet();
    // Layers are matched to models by dataset name; all matches go to the world wind model in a
    // single removal call.
    for (final IShapefileLayer shapefileLayer : m_WorldWindModel.getShapefileDataLayers()) {
      if (datasetNames.contains(shapefileLayer.getName())) {
        toRemove.add(shapefileLayer);
      }
    }
    m_WorldWindModel.removeShapefileDataLayer(toRemove);
  }

  /**
   * Handles Preference changes.
   *
   * @param p_Key the {@link PrefKey} that changed
   * @param p_OldValue the old {@link Object} value
   * @param p_NewValue the new {@link Object} value
   */
  @Override
  public void handlePreferenceChange(final PrefKey p_Key, final Object p_OldValue, final Object p_NewValue) {
    // The base class handles the key first; the switch below only adds shapefile-specific updates.
    super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

    // Legend-related keys rebuild legend images; shape color keys restyle non-numeric shapes;
    // point size resizes circles; label keys reset annotation attributes and altitude limits. Any
    // other key is ignored.
    switch (p_Key) {
      case ABBREVIATE_LEGEND_VARIABLE: {
        handleUpdateShapefileLegends();
        break;
      }
      case ABBREVIATE_LEGEND_VARIABLE_LENGTH: {
        handleUpdateShapefileLegends();
        break;
      }
      case COLOR_RAMP_LEGEND_MIN_FONT_SIZE: {
        handleUpdateShapefileLegends();
        break;
      }
      case COLOR_RAMP_LEGEND_SHOW_GAPS: {
        handleUpdateShapefileLegends();
        break;
      }
      case COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS: {
        handleUpdateShapefileLegends();
        break;
      }
      case GLOBE_VIEW_SHP_INTERIOR_COLOR: {
        refreshShapes();
        break;
      }
      case GLOBE_VIEW_SHP_INTERIOR_COLOR_ENABLED: {
        refreshShapes();
        break;
      }
      case GLOBE_VIEW_SHP_OUTLINE_COLOR: {
        refreshShapes();
        break;
      }
      case GLOBE_VIEW_SHP_OUTLINE_COLOR_ENABLED: {
        refreshShapes();
        break;
      }
      case GLOBE_VIEW_SHP_POINT_SIZE: {
        refreshSurfaceShapesPointSize();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_BORDER_COLOR: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_BORDER_WIDTH: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_X: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_Y: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_FONT_SIZE: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_FONT_STYLE: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_OPACITY: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_SCALE: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_SHAPE: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_TEXT_BACKGROUND_COLOR: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_TEXT_FOREGROUND_COLOR: {
        refreshAnnotations();
        break;
      }
      case GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS: {
        refreshAnnotations();
        break;
      }
      case LEGEND_BACKGROUND_FONT_COLOR: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_FOREGROUND_FONT_COLOR: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_HEIGHT: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_LABEL_ORIENTATION: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_MAX_HEIGHT: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_MAX_WIDTH: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_TRAILING_DIGITS: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_VALUE_GROUPING_ENABLED: {
        handleUpdateShapefileLegends();
        break;
      }
      case LEGEND_WIDTH: {
        handleUpdateShapefileLegends();
        break;
      }
      case SHOW_COLOR_RAMP_CLASS_NAMES: {
        handleUpdateShapefileLegends();
        break;
      }
      case UI_LEGEND_UNITS_FORMAT: {
        handleUpdateShapefileLegends();
        break;
      }
      case UI_LEGEND_VALUES_FONT_SIZE: {
        handleUpdateShapefileLegends();
        break;
      }

      default:
        break;
    }
  }

  /**
   * Updates the legends of shapefiles.
   */
  private void handleUpdateShapefileLegends() {
    // Match shapefile model(s) with shapefile layer(s).
    final Map<IShapefileModel, IShapefileLayer> shapefiles = Maps.newHashMap();
    final Map<IShapefileLayer, Layer> shapefileLegends = Maps.newHashMap();
    // Pairs each model with the layer whose name equals the model's dataset name; models with no
    // such layer are skipped.
    for (final IShapefileModel shapefileModel : m_DataModel.getShapeModels()) {
      final IShapefileLayer tryFindLayer = Iterables.tryFind(m_WorldWindModel.getShapefileDataLayers(), new Predicate<IShapefileLayer>() {
        @Override
        public boolean apply(final IShapefileLayer p_Layer) {
          return Objects.equal(p_Layer.getName(), shapefileModel.getDatasetName());
        }
      }).orNull();

      if (tryFindLayer != null) {
        shapefiles.put(shapefileModel, tryFindLayer);
      }
    }

    // Generate shapefile legend layer(s).
    try {
      // An exception from one legend ends the loop. Legends built before it are still applied
      // below, and the error is shown to the user.
      for (final Map.Entry<IShapefileModel, IShapefileLayer> entry : shapefiles.entrySet()) {
        final IShapefileModel shapefileModel = entry.getKey();
        final IShapefileLayer shapefileLayer = entry.getValue();

        final Optional<Layer> shapefileLegendLayer = createLegendLayer(shapefileModel, WorldWindUtil.getDataCacheName(shapefileModel));
        if (shapefileLegendLayer.isPresent()) {
          shapefileLegends.put(shapefileLayer, shapefileLegendLayer.get());
        }
      }
    } catch (final Exception e) {
      final String message = "Unable to update shapefile legend layers.";
      log.error(message, e);
      fireErrorMessage(message);
    }

    // Called even with a partial or empty map; layers without an entry, such as non-numeric ones,
    // get no new legend.
    m_WorldWindModel.updateShapefileLegendLayers(shapefileLegends);
  }

  /**
   * Handles when shapefile layers have been changed in the {@link IWorldWindModel}. The
   * {@link IShapefileModel}s of removed layers are removed from the {@link IDataModel}.
   *
   * @param p_RemovedLayers the Collection of removed {@link IShapefileLayer}s
   * @param p_AddedLayers the Collection of added {@link IShapefileLayer}s
   */
  private void handleWWModelShapefileLayersChanged(
      final Collection<IShapefileLayer> p_RemovedLayers,
      final Collection<IShapefileLayer> p_AddedLayers) {
    // propertyChange replaces null event values with empty lists, so null here means a caller
    // outside that path.
    Preconditions.checkNotNull(p_RemovedLayers, "Removed layers array cannot be null.");
    Preconditions.checkNotNull(p_AddedLayers, "Added layers array cannot be null.");
    // Added layers need no action, since their models are already in the data model.
    if (p_RemovedLayers.isEmpty()) {
      return;
    }
    final Set<String> layerNames = Sets.newHashSet();
    for (final IShapefileLayer layer : p_RemovedLayers) {
      layerNames.add(layer.getName());
    }

    // The matches are copied into a list first, so removing them does not iterate the live model
    // collection.
    final List<IShapefileModel> remove = Lists.newArrayList(Iterables.filter(m_DataModel.getShapeModels(), new Predicate<IShapefileModel>() {
      @Override
      public boolean apply(final IShapefileModel p_Model) {
        return layerNames.contains(p_Model.getDatasetName());
      }
    }));
    m_DataModel.removeShapeModels(remove);
  }

  /**
   * Handles when a shapefile layer has been selected in the {@link IWorldWindModel}. This will
   * select the corresponding {@link IShapefileModel} in the {@link IDataModel}.
   *
   * @param p_OldLayer the old {@link IShapefileLayer}
   * @param p_NewLayer the new {@link IShapefileLayer}
   */
  private void handleWWModelShapefileLayersSelected(final Optional<IShapefileLayer> p_OldLayer, final Optional<IShapefileLayer> p_NewLayer) {
    // A deselection, with no new layer, leaves the data model's selection as it is.
    if (!p_NewLayer.isPresent()) {
      return;
    }
    final IShapefileModel tryFindModel =
        Iterables.tryFind(m_DataModel.getShapeModels(), new Predicate<IShapefileModel>() {
          @Override
          public boolean apply(final IShapefileModel p_Model) {
            return Objects.equal(p_NewLayer.get().getName(), p_Model.getDatasetName());
          }
        }).orNull();
    // When no model matches the layer name, an empty Optional is passed to select.
    m_DataModel.getShapeModels().select(Optional.ofNullable(tryFindModel));
  }

  /**
   * Dispatches property changes from the {@link IDataModel} and the {@link IWorldWindModel}.
   *
   * @param p_Event the {@link PropertyChangeEvent}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void propertyChange(final PropertyChangeEvent p_Event) {
    // An event's source decides which enum its property name is parsed against; both blocks below
    // are checked.
    final Object s = p_Event.getSource();
    if (s instanceof IDataModel) {
      DataModelEvent event = null;
      try {
        // Only names matching a DataModelEvent constant are handled; others throw
        // IllegalArgumentException, are logged in debug mode only, and leave event null.
        event = DataModelEvent.valueOf(p_Event.getPropertyName());
      } catch (final IllegalArgumentException e) {
        Preconditions.checkNotNull(e);
        if (Debug.debug()) {
          log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
        }
      }
      if (event != null) {
        switch (event) {
          // Events listed here are deliberately ignored; the default branch warns only for
          // constants not listed anywhere.
          case CACHE_OVERRIDE:
          case DATA_LOADED:
          case DATA_READY:
          case DATA_RESET:
          case DATA_TILING_CHANGED:
          case DATE_INDEX_CHANGED:
          case DATE_SYNC_CHANNEL:
          case IDENTIFY_LIST_CHANGED:
          case IDENTIFY_LIST_SYNC:
          case IDENTIFY_OBJECT_TEMP_CHANGED:
          case IDENTIFY_OBJECTS_ADDED:
          case IDENTIFY_OBJECTS_SET:
          case INDICATOR_ADDED:
          case INDICATOR_LIST_CHANGED:
          case INDICATOR_REMOVED:
          case LOCATION_CENTERED:
          case MODE_CHANGED:
          case SHAPEFILE_MODEL_SELECTED:
          case VIEW_SYNC_CHANNEL_CHANGED: {
            break;
          }
          case SHAPEFILE_MODELS_ADDED: {
            handleDataModelShapefilesAdded(p_Event);
            break;
          }
          case SHAPEFILE_MODELS_REMOVED: {
            handleDataModelShapefilesRemoved(p_Event);
            break;
          }

          default:
            log.warn(String.format("Unhandled event type: %s", event));
            break;
        }
      }
    }

    // The second block also accepts events whose source is the WorldWindModelEvent class object
    // itself.
    if ((s instanceof IWorldWindModel) || s.equals(WorldWindModelEvent.class)) {
      WorldWindModelEvent event = null;
      try {
        event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
      } catch (final IllegalArgumentException e) {
        Preconditions.checkNotNull(e);
        if (Debug.debug()) {
          log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
        }
      }
      if (event != null) {
        switch (event) {
          case FEATURED_LAYER_CHANGED:
          case FEATURED_LAYER_TILING_CHANGED:
          case FOCUS_ON_DATASET:
          case SHAPEFILE_CHECKED:
          case SHAPEFILE_LAYER_CHECKED:
          case SUPPORTING_LAYER_VISIBILITY_CHANGED:
          case VIEW_SYNC_CHANNEL_CHANGED:
          case WMS_ENTRIES_ADDED:
          case WMS_ENTRIES_REMOVED:
          case WMS_ENTRIES_VISIBILITY_CHANGED: {
            break;
          }
          case SHAPEFILE_LAYER_SELECTED: {
            // The casts throw ClassCastException if the old or new value is not an
            // IShapefileLayer; nulls become empty Optionals.
            handleWWModelShapefileLayersSelected(
                Optional.ofNullable(IShapefileLayer.class.cast(p_Event.getOldValue())),
                Optional.ofNullable(IShapefileLayer.class.cast(p_Event.getNewValue())));
            break;
          }
          case SHAPEFILE_LAYERS_CHANGED: {
            // Null old or new values become empty lists, satisfying the handler's not-null checks.
            final Collection<IShapefileLayer> removedLayers = (Collection<IShapefileLayer>) MoreObjects.firstNonNull(
                p_Event.getOldValue(), Arrays.asList());
            final Collection<IShapefileLayer> addedLayers = (Collection<IShapefileLayer>) MoreObjects.firstNonNull(
                p_Event.getNewValue(), Arrays.asList());
            handleWWModelShapefileLayersChanged(
                removedLayers,
                addedLayers);
            break;
          }
          default:
            log.warn(String.format("Unhandled event type: %s", event));
            break;
        }
      }
    }
  }

  /**
   * Refreshes the labels/annotations for shapefile features.
   */
  private void refreshAnnotations() {
    final SurfaceShapes.ShapeType shapeType = SHAPE_TYPE;
    // One attributes object is built from the current preferences and shared by every annotation
    // in every shapefile layer.
    final AnnotationAttributes attributes = SurfaceShapes.createAnnotationAttributes(shapeType);

    for (final IShapefileLayer shapefileLayer : m_WorldWindModel.getShapefileDataLayers()) {
      // Layers without an annotation layer, whether absent or null, are skipped.
      if (!shapefileLayer.getAnnotations().isPresent()) {
        continue;
      }
      final AnnotationLayer annotationLayer = shapefileLayer.getAnnotations().get();
      if (annotationLayer == null) {
        continue;
      }
      for (final Annotation annotation : annotationLayer.getAnnotations()) {
        annotation.setAttributes(attributes);
      }
      // Recomputed so that a changed max-altitude factor takes effect on layers that already
      // exist.
      final double maxAltitudeFromSector = calculateMaxAltitudeFromSector(shapefileLayer.getBoundingSector());
      annotationLayer.setMaxActiveAltitude(maxAltitudeFromSector);
    }
    // A single refresh after all layers are updated redraws the globe once.
    m_WorldWindModel.refresh();
  }

  /**
   * Refreshes the materials of shapes in shapefile layers whose selected attribute is not numeric.
   */
  private void refreshShapes() {
    final SurfaceShapes.ShapeType shapeType = SHAPE_TYPE;
    // An absent material is passed as null to SurfaceShapes.update.
    final Optional<Material> interiorMatOpt = SurfaceShapes.createInteriorMaterial(shapeType);
    final Optional<Material> outlineMatOpt = SurfaceShapes.createOutlineMaterial(shapeType);
    for (final IShapefileLayer shapefileLayer : m_WorldWindModel.getShapefileDataLayers()) {
      final RenderableLayer shapesLayer = shapefileLayer.getShapesLayer();
      final Object isNumericObject = shapesLayer.getValue(AVKeys.IS_NUMERIC.toString());
      // Layers lacking a Boolean flag were not built by createLayer and are skipped; numeric
      // layers are skipped to keep their ramp colors.
      if (!(isNumericObject instanceof Boolean)) {
        continue;
      }
      final boolean isNumeric = Boolean.class.cast(isNumericObject);
      if (isNumeric) {
        continue;
      }

      // The renderables are copied into a list before the parallel stream, and only SurfaceShape
      // instances are updated.
      final Stream<SurfaceShape> shapesStream =
          Lists.newArrayList(shapesLayer.getRenderables())
              .parallelStream()
              .filter(SurfaceShape.class::isInstance)
              .map(SurfaceShape.class::cast);
      SurfaceShapes.update(shapesStream, interiorMatOpt.orElse(null), outlineMatOpt.orElse(null));
    }
    m_WorldWindModel.refresh();
  }

  /**
   * Handles changes to the size of the {@link SurfaceCircle} instances that are used to represent
   * single points.
   */
  private void refreshSurfaceShapesPointSize() {
    // The same radius, from the preference, is applied to every SurfaceCircle in every shapefile
    // layer; other renderables are left unchanged.
    final Double circleSize = Pref.GLOBE_VIEW_SHP_POINT_SIZE.getDouble();
    for (final IShapefileLayer shapefileLayer : m_WorldWindModel.getShapefileDataLayers()) {
      final RenderableLayer shapesLayer = shapefileLayer.getShapesLayer();
      for (final Renderable renderable : shapesLayer.getRenderables()) {
        if (!(renderable instanceof SurfaceCircle)) {
          continue;
        }
        final SurfaceCircle circle = SurfaceCircle.class.cast(renderable);
        circle.setRadius(circleSize);
      }
    }
    m_WorldWindModel.refresh();
  }
}
