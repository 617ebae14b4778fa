package gov.pelvovio.everview.netcdfsd.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.netcdfsd.constants.SpatialConstraintTypes;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;

import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Class meant to represent the data in a Shapefile which will be used to extract data from a NetCDF
 * file. A Shapefile can contain multiple polygons, and each polygon should have an attribute which
 * specifies which geometries are associated with it. The polygon and all its geometries will be
 * intersected to create a new polygon, called a geometry. This geometry contains multiple GeoCells
 * within it, and each GeoCell will be extracted from the NetCDF file as an individual grid.
 */
public class ShapeFileConstraintModel extends AbstractModel implements SpatialConstraintModel {

  /** A map of geometries and the GeoCell names associated with them. */
  private Map<Geometry, List<String>> m_GeometriesMap = null;

  /** An object which represents the geometry extracted from a Shapefile. */
  private GeometryModel m_GeometryModel = null;

  /** An instance of the input model for this routine. */
  private SliceAndDiceModel m_InputModel = null;

  /** The Shapefile used for extracting data. */
  private final ShapeModel m_ShapeModel = new ShapeModel();

  /** The type of spatial constraint model. */
  private final SpatialConstraintTypes m_Type = SpatialConstraintTypes.SPATIAL_SHAPEFILE;

  /** The file path for the Shapefile. */
  private String m_URI = null;

  /**
   * Public constructor for the ShapeFileConstraintModel that takes in a String which represents the
   * URI for the input Shapefile of this model.
   *
   * @param p_URI The URI for the Shapefile.
   */
  public ShapeFileConstraintModel(final String p_URI) {
    // A null URI is rejected here, so later calls can use m_URI without a null check.
    Preconditions.checkNotNull(p_URI, "The URI for the Shapefile is null.");
    this.m_URI = p_URI;
  }


  /**
   * Method which attempts to extract a GeometryModel from the Shapefile pointed to by the model's
   * URI. If there is more than one polygon, this method intersects them with each other to create
   * one geometries.
   *
   * @return A boolean value, {@code true} for success and {@code false} for fail.
   */
  @Override
  public boolean extractGeometryModel() {

    try {
      // This replaces any geometry model from an earlier call. Any failure while opening or
      // reading falls through to the catch block, which makes the method return false.
      this.m_GeometryModel = ShapefileUtil.open(this.m_URI);
      final Map<Geometry, List<String>> geometries = this.m_GeometryModel.getGeometry();

      // If there are multiple polygons, take the intersection of them.
      if (geometries.size() > 1) {
        this.log.info(String.format("Loading %s geometries from: %s", geometries.size(), this.m_URI));
        // A linked map keeps insertion order. It only ever holds the single intersected geometry.
        final Map<Geometry, List<String>> intersectedMap = Maps.newLinkedHashMap();
        final Set<Geometry> geometrySet = new LinkedHashSet<>(geometries.keySet());
        // The first key is the start value for the fold. Every other geometry is then intersected
        // into it in key-set order. For example, with polygons A, B and C the result is A ∩ B ∩ C.
        Geometry firstGeometry = geometries.keySet().iterator().next();
        geometrySet.remove(firstGeometry);

        // Intersection is associative, so the order changes the steps but not the area covered.
        // Disjoint polygons give an empty geometry.
        for (final Geometry g : geometrySet) {
          firstGeometry = firstGeometry.intersection(g);
        }
        // The GeoCell names from all entries are joined into one list under the
        // intersected geometry. Duplicate names are kept.
        final Collection<List<String>> attributeSet = geometries.values();
        final List<String> attributeList = new ArrayList<>();
        attributeSet.stream().forEach(l -> attributeList.addAll(l));
        intersectedMap.put(firstGeometry, attributeList);


        this.m_GeometriesMap = intersectedMap;
        this.log.info(String.format("Finished loading intersection of geometries from: %s", this.m_URI));
      } else {
        this.m_GeometriesMap = geometries;
      }

      return true;
    } catch (final Exception e) {
      // Errors are logged and reported as false rather than thrown, so modelSetup can stop the
      // chain without an exception.
      final String message =
          String.format("Could not extract geometry model or geometries map from Shapefile at: %s",
              this.m_URI);
      this.log.error(message, e);
      return false;
    }
  }


  @Override
  public SpatialConstraintTypes getConstraintType() {
    return this.m_Type;
  }


  /**
   * Returns the map of geometries and their associated GeoCells in this object's Shapefile.
   *
   * @return The map of geometries and their GeoCells.
   */
  public Map<Geometry, List<String>> getGeometriesMap() {
    // This is null until extractGeometryModel has succeeded, so calling it earlier throws
    // NullPointerException.
    Preconditions.checkNotNull(this.m_GeometriesMap,
        "Geometry map has not been extracted yet. Call modelSetup method before accessing geometry"
            + " map.");
    return this.m_GeometriesMap;
  }


  /**
   * Method which returns the GeometryModel for the object's ShapeModel.
   *
   * @return The GeometryModel for the Shapefile.
   */
  @Override
  public GeometryModel getGeometryModel() {
    // This is null until extractGeometryModel has succeeded.
    Preconditions.checkNotNull(this.m_GeometryModel,
        "Geometry model has not been extracted yet. Call modelSetup method before accessing geometry"
            + " model.");
    return this.m_GeometryModel;
  }


  /**
   * Getter method for this model's instnace of the input NetCDF model.
   *
   * @return An instance of SliceAndDiceModel.
   */
  public SliceAndDiceModel getInputModel() {
    // This may return null until setInputModel has been called.
    return this.m_InputModel;
  }


  /**
   * Returns the model for the Shapefile, which contains information about its CRS.
   *
   * @return The ShapeModel for the Shapefile associated with this object.
   */
  public ShapeModel getShapeModel() {
    // The field is final and set when the object is built, so this check never fails. The model
    // holds data only after initializeSpatialConstraintModel.
    Preconditions.checkNotNull(this.m_ShapeModel,
        "The ShapeModel has not been set up yet. Call modelSetup method before accessing shape"
            + " model.");
    return this.m_ShapeModel;
  }


  /**
   * Returns the URI of this model's Shapefile.
   *
   * @return The Shapefile's URI.
   */
  public String getURI() {
    return this.m_URI;
  }

  /**
   * Attempts to open the input Shapefile, which should be available from the URI associated with
   * this model.
   *
   * @return A boolean value, {@code true} for success and {@code false} for fail, to represent the
   *         completion status of this method.
   */
  @Override
  public boolean initializeSpatialConstraintModel() {
    try {
      // This loads into the ShapeModel created with this object. It does not create a new one.
      this.m_ShapeModel.open(this.m_URI);
      return true;
    } catch (final Exception e) {
      final String message = String.format("Unable to open Shapefile at: %s", this.m_URI);
      this.log.error(message);
      this.log.error(e.getMessage(), e);
      return false;
    }
  }

  /**
   * Setter method for this model's instance of the input NetCDF model.
   *
   * @param p_Model An instance of the SliceAndDiceModel to be assigned to the corresponding field
   *        in this object.
   */
  @Override
  public void setInputModel(final SliceAndDiceModel p_Model) {
    Preconditions.checkNotNull(p_Model, "Input NetCDF model is null");
    this.m_InputModel = p_Model;
  }

  /**
   * Method to ensure that the input Shapefile is properly formatted. Includes 3 test at the moment:
   * 1. Does this object's URI have the .shp suffix? 2. Does this Shapefile have a non-empty
   * feature-list (which is used to create a FeatureCollection, which is used to extract data from a
   * NetCDF)? 3. Are all of the geometries in this object's geometry map valid?
   *
   * @throws IllegalStateException Thrown if the URI of this model does not end with .shp, if the
   *         feature-list is empty, or if one of the geometries in the geometry map is invalid.
   */
  @Override
  public void validateModel() throws Exception {
    // m_GeometriesMap must already be set, which means extractGeometryModel has run; otherwise the
    // loop throws NullPointerException. Checks run in order and stop at the first failure.
    Preconditions.checkState(this.m_URI.endsWith(".shp"),
        String.format("Shapefile %s does not have the \".shp\" suffix", this.m_URI));
    Preconditions.checkState(this.m_ShapeModel.isValid(),
        String.format("Shapefile at %s has an empty feature list", this.m_URI));
    for (final Geometry g : this.m_GeometriesMap.keySet()) {
      Preconditions.checkState(g.isValid(),
          String.format("One of the geometries in Shapefile at %s is invalid", this.m_URI));
    }
  }


  /**
   * Method which checks to ensure that the Shapefile and NetCDF file associated with this model
   * have the same coordinate reference system. If the CRS do not match, it is possible that the
   * geometries extracted from the Shapefile will not overlay correctly on the NetCDF file.
   *
   * @return A boolean value, {@code true} for success and {@code false} for fail.
   */
  @Override
  public boolean validateProjection() {
    // setInputModel must be called before this method. A null input model throws here instead of
    // returning false.
    Preconditions.checkNotNull(this.m_InputModel,
        "Model for input NetCDF file is null. Cannot confirm that NetCDF & Shapefile have the same"
            + " projection.");
    // The dataset is opened only to read its CRS. The try-with-resources block closes it on every
    // path.
    try (NetcdfFile ncFile = NetcdfDatasets.openDataset(this.m_InputModel.getInputFilePath());) {
      final CerpCRS ncCRS = CerpCRSFactory.getCerpCRS(ncFile,
          this.m_InputModel.getDataVariableName());
      final String shapeFileWKT = this.m_ShapeModel.getCoordinateReferenceSystem().toWKT();
      final CerpCRS shapeFileCRS = CerpCRSFactory.getCerpCRSFromWKT(shapeFileWKT);
      // Any exception is reported as a CRS mismatch, including failures to open the file or parse
      // the WKT.
      return shapeFileCRS.equals(ncCRS);
    } catch (final Exception ex) {
      final String message =
          String.format("Coordinate Reference System for input file %s and Shapefile %s do not match",
              this.m_InputModel.getInputFilePath(), this.m_ShapeModel.getURI());
      this.log.error(message, ex);
      return false;
    }
  }
}
