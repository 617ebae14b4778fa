package gov.pelvovio.everview.netcdfsd.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/**
 * This holds Shapefile state directly through setters. Nothing is read from disk in this class.
 */
public class SliceAndDiceShapeModelImpl extends AbstractModel implements SliceAndDiceShapeModel {

  /** This models m_GeometriesMap field. */
  private Map<Geometry, List<String>> m_GeometriesMap;

  /** Model for an input Shapefile. */
  private ShapeModel m_ShapeModel = new ShapeModel();

  /** A URI for an input Shapefile. */
  private String m_URI = null;

  /**
   * Public constructor for the SliceAndDiceShapeModelImpl class that takes in a String representing the
   * URI for the Shapefile.
   *
   * @param p_URI     A {@code String} which represents the URI for the Shapefile that will be
   *                  associated with this objects {@link #m_URI} field.
   * @throws Exception Throws an exception if String {@code p_URI} is null.
   */
  public SliceAndDiceShapeModelImpl(final String p_URI) throws Exception {
    Preconditions.checkNotNull(p_URI, "URI for Shapefile is null");
    this.m_URI = p_URI;
    // The map starts empty, so validateModel passes the geometry loop until a map has been set.
    this.m_GeometriesMap = Maps.newLinkedHashMap();
  }

  /**
   * Getter method for {@link #m_GeometriesMap}.
   *
   * @return A map of geometries from a Shapefile and names for the GeoCells attached to those
   *         geometries.
   */
  @Override
  public Map<Geometry, List<String>> getGeometriesMap() {
    return this.m_GeometriesMap;
  }

  /**
   * Getter method for {@link #m_ShapeModel}.
   *
   * @return The ShapeModel for the Shapefile being used.
   */
  @Override
  public ShapeModel getShapeModel() {
    return this.m_ShapeModel;
  }


  /**
   * Getter method for {@link #m_URI}.
   *
   * @return Method that returns the value available for {@link #m_URI}.
   */
  @Override
  public String getURI() {
    return this.m_URI;
  }

  /**
   * Setter indirection method for {@link #m_GeometriesMap}.
   *
   * @param p_Map A new map of geometries and GeoCells to be assigned to this object's field.
   */
  @Override
  public void setGeometriesMap(final Map<Geometry, List<String>> p_Map) {
    Preconditions.checkNotNull(p_Map, "Geometry map is null");
    // The map is stored by reference and not copied.
    this.m_GeometriesMap = p_Map;
  }

  /**
   * Setter method for the {@link #m_ShapeModel} field.
   *
   * @param p_Model A {@code ShapeModel} to be assigned to this object's field.
   */
  @Override
  public void setShapeModel(final ShapeModel p_Model) {
    // No null check is made, so a null model makes validateModel throw NullPointerException.
    this.m_ShapeModel = p_Model;
  }


  /**
   * Setter indirection method for {@link #m_URI}.
   *
   * @param p_URI A new URI String to be associated with the URI field in this object.
   */
  @Override
  public void setURI(final String p_URI) {
    // No null check is made, unlike the constructor, so a null URI makes validateModel throw
    // NullPointerException.
    this.m_URI = p_URI;
  }


  /**
   * Method which tests to make sure that this model's URI for the Shapefile ends with the .shp
   * suffix, the feature-list for this shapefile is not empty, and that all of the geometries in
   * {@link #m_GeometriesMap} are valid.
   *
   */
  @Override
  public void validateModel() {
    // The suffix test is case-sensitive, so ".SHP" fails.
    Preconditions.checkState(this.m_URI.endsWith(".shp"),
        String.format("Shapefile %s does not have the \".shp\" suffix", this.m_URI));

    Preconditions.checkState(this.m_ShapeModel.isValid(),
        String.format("Shapefile at %s has an empty feature list", this.m_URI));

    for (final Geometry g : this.m_GeometriesMap.keySet()) {
      Preconditions.checkState(g.isValid(),
          String.format("One of the geometries in Shapefile at %s is invalid", this.m_URI));
    }
  }

}
