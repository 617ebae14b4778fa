/*
 * Prepares identify objects for a data model and builds the data used to center the view on them.
 * process reprojects each object into the model's native CRS when the CRSes differ, snaps its
 * geometry to grid indices through setCoordinateIndexPairs, and hands the finished list to a
 * consumer the caller supplies. createCenterOnData goes the other way: it turns the objects'
 * geometries and lat/lon coordinates into a list of locations that starts with a centroid and, for
 * zoom focus types, a bounding sector. Transforms between CRS pairs are kept in a small static
 * cache, so repeated conversions reuse them.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.models.classes.CenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class IdentifyObjects {

  private static final Logger log = Logger.getLogger(IdentifyObjects.class);

  /**
   * Holds reprojection transforms keyed by the (from, to) CRS pair, with at most eight
   * entries; a missing transform is built on first use by the loader in process.
   */
  private static final Cache<List<CerpCRS>, MathTransform> s_Transforms = CacheBuilder.newBuilder()
      .maximumSize(8).build();

  /**
   * Builds centering data from the objects: locations starts with the convex hull centroid,
   * followed by every object's lat/lon coordinate as (lon, lat) in input order. The sector is the
   * hull's lon/lat envelope and is set only for CENTER_AND_ZOOM or ZOOM focus, and never when the
   * input is exactly one point or exactly two points. An empty collection fails the precondition
   * with IllegalArgumentException.
   */
  public static ICenterOnData createCenterOnData(final IDataModel p_SourceModel,
      final Collection<IdentifyObject> p_IdentifyObjects) throws TransformException {
    final Collection<IdentifyObject> identifyObjects = p_IdentifyObjects;
    Preconditions.checkArgument(identifyObjects.isEmpty() == false,
        "There should be at least one identify object.");
    final List<Geometry> geometries = Lists.newArrayList();
    final List<LatLon> latLonCoords = Lists.newArrayList();
    // Collects each object's geometry for the hull and appends all of its lat/lon coordinates,
    // keeping object order.
    identifyObjects.stream().peek(o -> geometries.add(o.getGeometry()))
        .forEach(f -> latLonCoords.addAll(f.getCoordinatesAsLatLon()));
    final List<Coordinate> locations = Lists.newArrayListWithExpectedSize(
        latLonCoords.size() + 1);
    // Index i is offset by one, so the loop copies each LatLon at i - 1 to a Coordinate with x =
    // longitude and y = latitude.
    for (int i = 1; i < latLonCoords.size() + 1; i++) {
      locations.add(new Coordinate(latLonCoords.get(i - 1).longitude.degrees,
          latLonCoords.get(i - 1).latitude.degrees));
    }
    // The hull is built in the model's native CRS and then converted to lat/lon, so its centroid
    // and envelope match the other locations.
    final Geometry convexHull = p_SourceModel.getDataAccess().getCRSTransformer().nativeToLatLon(
        Geometries.getConvexHullGeometry(geometries));
    // The centroid of the convex hull is the first location
    locations.add(0, convexHull.getCentroid().getCoordinate());
    // A degenerate hull can give an envelope of fewer coordinates; scanning them all gives the
    // bounds in every case, e.g. corners (-81,25) and (-80,26) give lon -81..-80 and lat 25..26.
    final Coordinate[] lonLatEnvelope = convexHull.getEnvelope().getCoordinates();
    Double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
    for (final Coordinate c : lonLatEnvelope) {
      if (c.x < minLon) {
        minLon = c.x;
      }
      if (c.x > maxLon) {
        maxLon = c.x;
      }
      if (c.y < minLat) {
        minLat = c.y;
      }
      if (c.y > maxLat) {
        maxLat = c.y;
      }
    }
    Sector sector = null;
    final FocusType focusType = p_SourceModel.getIdentifyObjectFocusType();
    if (Objects.equal(focusType, FocusType.CENTER_AND_ZOOM)
        || Objects.equal(focusType, FocusType.ZOOM)) {
      // Inputs of exactly one point, or of exactly two points, get no sector even under a zoom
      // focus type.
      final boolean onePointIdObj = (p_IdentifyObjects.size() == 1 && Objects.equal(
          Iterables.get(p_IdentifyObjects, 0).getType(), GeometryType.POINT));
      final boolean twoPointIdObjs = (p_IdentifyObjects.size() == 2 && Objects.equal(
          Iterables.get(p_IdentifyObjects, 0).getType(), GeometryType.POINT) && Objects.equal(
              Iterables.get(p_IdentifyObjects, 1).getType(), GeometryType.POINT));
      if (onePointIdObj == false && twoPointIdObjs == false) {
        sector = new Sector(Angle.fromDegrees(minLat), Angle.fromDegrees(maxLat),
            Angle.fromDegrees(minLon), Angle.fromDegrees(maxLon));
      }
    }
    final ICenterOnData data = new CenterOnData(p_SourceModel, locations, Optional.ofNullable(
        sector), p_IdentifyObjects);
    return data;
  }

  /**
   * Converts every object and passes the full list to p_PostProcess only if all of them succeed.
   * The first transform or snapping failure is logged and returned as an ERROR status; the
   * consumer is then never called and any objects already converted are dropped. An empty
   * collection gives an empty list and OK_STATUS.
   */
  public static IStatus process(final IDataModel p_Model,
      final Collection<IdentifyObject> p_Process,
      final Consumer<List<IdentifyObject>> p_PostProcess) {
    Preconditions.checkNotNull(p_Model, "Model required.");
    Preconditions.checkNotNull(p_Process, "Collection of identify objects is empty.");
    Preconditions.checkNotNull(p_PostProcess, "No identify object consumer provided.");
    final List<IdentifyObject> identifyObjectsToSet = Lists.newArrayList();
    final DataAccess dataAccess = p_Model.getDataAccess();
    final CerpCRS toCRS = dataAccess.getCRS();
    for (final IdentifyObject identifyObject : p_Process) {
      final CerpCRS fromCRS = identifyObject.getCRS();
      final SingleCRS fromGeotoolsCRS = fromCRS.getGeotoolsCRS();
      final SingleCRS toGeotoolsCRS = toCRS.getGeotoolsCRS();
      IdentifyObject newIdentifyObject = null;
      // When the underlying CRSes match, the object is copied as is; otherwise its geometry is
      // reprojected and the object is rebuilt, keeping its name, lat/lon coordinates, aggregation
      // method and label provider.
      if (Objects.equal(fromGeotoolsCRS, toGeotoolsCRS)) {
        newIdentifyObject = new IdentifyObject(identifyObject).setLabelProvider(identifyObject.getLabelProvider());
      } else {
        final ValueAggregationMethod valueMethod = identifyObject.getValueAggregationMethod();
        Geometry nativeGeometry = null;
        try {
          // The loader runs only when no transform is cached for this pair; errors from
          // building the transform surface from get and are caught below, like transform errors.
          nativeGeometry = JTS.transform(identifyObject.getGeometry(), s_Transforms.get(
              Lists.newArrayList(fromCRS, toCRS), () -> new CoordinateTransformer(fromCRS, toCRS)
                  .getTransform()));
        } catch (final Throwable t) {
          final String message = String.format(
              "Unable to perform transformation between CRSes: %s to %s", fromCRS, toCRS);
          log.error(message, t);
          return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, t);
        }
        newIdentifyObject = new IdentifyObject(toCRS, new NamedGeometry(identifyObject.getName(),
            nativeGeometry), identifyObject.getCoordinatesAsLatLon()).setValueAggregationMethod(
                valueMethod).setLabelProvider(identifyObject.getLabelProvider());
      }
      final List<DimSpec> savedIndices = Lists.newArrayList();
      final List<Coordinate> savedCoords = Lists.newArrayList();
      final GeometryType type = newIdentifyObject.getType();
      // Unhandled geometry types throw IllegalArgumentException from setCoordinateIndexPairs and
      // end here as an ERROR status.
      try {
        setCoordinateIndexPairs(dataAccess, newIdentifyObject.getGeometry(), type, Optional
            .empty(), savedIndices, savedCoords);
      } catch (final Exception e) {
        final String message = String.format(
            "Unable to determine coordinate index pairs.");
        log.error(message, e);
        return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
      }
      // When nothing was snapped, each raw coordinate is kept with an index built from -1 (x/y for
      // structured grids, cell for unstructured). For other access types only the coordinates are
      // recorded and the index list stays empty.
      if (savedCoords.isEmpty() || savedIndices.isEmpty()) {
        final DataAccessType dataAccessType = p_Model.getDataAccess().getDataAccessType();
        final DimSpec xy = DimSpec.xy(-1, -1);
        final DimSpec cell = DimSpec.cell(-1);
        for (final Coordinate coordinate : newIdentifyObject.getCoordinates()) {
          savedCoords.add(coordinate);
          switch (dataAccessType) {
            case STRUCTURED_GRID:
              savedIndices.add(xy);
              break;
            case UNSTRUCTURED_GRID:
              savedIndices.add(cell);
              break;
            default:
              break;
          }
        }
      }
      newIdentifyObject.setSnappedIndices(savedIndices);
      newIdentifyObject.setSnappedCoordinates(savedCoords);
      identifyObjectsToSet.add(newIdentifyObject);
    }
    p_PostProcess.accept(identifyObjectsToSet);
    return Status.OK_STATUS;
  }

  /**
   * Appends the coordinate/index pairs that the data access finds for the geometry, keeping the
   * two output lists in step. The lists are never cleared, so results accumulate across calls. A
   * multipolygon recurses once per part, using each part's own type, and any other unlisted type
   * throws IllegalArgumentException.
   */
  public static void setCoordinateIndexPairs(final DataAccess p_DataAccess,
      final Geometry p_Geometry, final GeometryType p_Type,
      final Optional<? extends IProgressMonitor> p_Monitor, final List<DimSpec> p_SavedIndices,
      final List<Coordinate> p_SavedCoords) throws Exception {
    final Consumer<? super CoordinateIndexPair> consumer = cip -> {
      p_SavedCoords.add(cip.getCoordinate());
      p_SavedIndices.add(cip.getIndex());
    };
    switch (p_Type) {
      case MULTILINE: {
        p_DataAccess.getCoordinateIndexPairs(p_Geometry, p_Monitor).forEach(consumer);
        break;
      }
      case MULTIPOINT: {
        p_DataAccess.getCoordinateIndexPairs(p_Geometry, p_Monitor).forEach(consumer);
        break;
      }
      case MULTIPOLYGON: {
        for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
          final Geometry geometry = p_Geometry.getGeometryN(i);
          final GeometryType type = GeometryType.getType(geometry);
          setCoordinateIndexPairs(p_DataAccess, geometry, type, p_Monitor, p_SavedIndices,
              p_SavedCoords);
        }
        break;
      }
      case POINT: {
        p_DataAccess.getCoordinateIndexPairs(p_Geometry, p_Monitor).forEach(consumer);
        break;
      }
      case POLYGON: {
        final Polygon polygon = Polygon.class.cast(p_Geometry);
        final Stream<CoordinateIndexPair> unfiltered = p_DataAccess.getCoordinateIndexPairs(
            p_Geometry, p_Monitor);
        // Pairs that fall inside holes are excluded
        final Set<CoordinateIndexPair> holes = Sets.newHashSet();
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
          p_DataAccess.getCoordinateIndexPairs(polygon.getInteriorRingN(i), p_Monitor).forEach(
              holes::add);
        }
        // A pair is dropped when an equal pair came back for any interior ring, so exclusion
        // relies on CoordinateIndexPair's equals and hashCode.
        unfiltered.filter(cip -> !holes.contains(cip)).forEach(consumer);
        break;
      }
      default: {
        throw new IllegalArgumentException("Unhandled identify object type: " + p_Type);
      }
    }
  }

  private IdentifyObjects() {
    // Utility class, not instantiable
  }
}
