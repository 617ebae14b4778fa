package gov.pelvovio.everview.netcdfsd.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/**
 * This is the contract for a Shapefile-backed model that carries its URI, its ShapeModel and a map
 * from geometries to GeoCell names.
 */
public interface SliceAndDiceShapeModel extends IModel {

  /**
   * Getter method for {@link #m_GeometriesMap}.
   *
   * @return A map of geometries from a Shapefile and names for the GeoCells attached to those
   *         geometries.
   */

  Map<Geometry, List<String>> getGeometriesMap();

  /**
   * Getter method for {@link #m_ShapeModel}.
   *
   * @return The ShapeModel for the Shapefile being used.
   */
  ShapeModel getShapeModel();

  /**
   * Getter method for {@link #m_URI}.
   *
   * @return Method that returns the value available for {@link #m_URI}.
   */
  String getURI();

  /**
   * Setter indirection method for {@link #m_GeometriesMap}.
   *
   * @param p_Map A new map of geometries and GeoCells to be assigned to this object's field.
   */
  void setGeometriesMap(Map<Geometry, List<String>> p_Map);

  /**
   * Setter method for the {@link #m_ShapeModel} field.
   *
   * @param p_Model A {@code ShapeModel} to be assigned to this object's field.
   */
  void setShapeModel(ShapeModel p_Model);

  /**
   * Setter indirection method for {@link #m_URI}.
   *
   * @param p_URI A new URI String to be associated with the URI field in this object.
   */
  void setURI(String p_URI);

}
