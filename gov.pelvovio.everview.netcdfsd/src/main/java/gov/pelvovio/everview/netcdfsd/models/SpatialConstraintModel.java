package gov.pelvovio.everview.netcdfsd.models;

import gov.pelvovio.everview.netcdfsd.constants.SpatialConstraintTypes;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.spatial.model.GeometryModel;

/**
 * Interface model meant to represent the spatial constraint used when extracting data from the
 * input NetCDF file.
 */
public interface SpatialConstraintModel extends IModel {

  /**
   * Method which populates the geometry model for the object's Shapefile.
   *
   * @return A boolean value which represents that completion status of this method.
   */
  boolean extractGeometryModel();

  /**
   * Getter method for the {@link #m_Type} field.
   *
   * @return The type of spatial constraint model.
   */
  SpatialConstraintTypes getConstraintType();

  /**
   * Method which returns the GeometryModel for this object's ShapeModel.
   *
   * @return A GeometryModel for this object's input Shapefile
   */
  GeometryModel getGeometryModel();

  /**
   * Method which populates the {@link ShapeModel} for this object's Shapefile.
   *
   * @return A boolean value which represents the completion status of this method.
   */
  boolean initializeSpatialConstraintModel();

  /**
   * Method which sets up the shape model and geometry map for this objects ShapeModel.
   *
   * @return A boolean value which represents the completion status of this method.
   */
  default boolean modelSetup() {
    // The steps short-circuit in order. The geometry is extracted only after the Shapefile opens,
    // and the projection is checked only after extraction succeeds. validateProjection throws
    // rather than returning false if no input model was set.
    if (this.initializeSpatialConstraintModel() && this.extractGeometryModel()
        && this.validateProjection()) {
      return true;
    }
    return false;
  }

  /**
   * Setter method for this model's private field for the input NetCDF data model.
   *
   * @param p_SliceAndDiceModel The input NetCDF data model associated with this GIE.
   */
  void setInputModel(SliceAndDiceModel p_SliceAndDiceModel);

  /**
   * Method which checks to make sure that the CRS for this model's Shapefile matches the CRS for
   * this model's input NetCDF file.
   *
   * @return A boolean value which represents the completion status of this method.
   */
  boolean validateProjection();
}
