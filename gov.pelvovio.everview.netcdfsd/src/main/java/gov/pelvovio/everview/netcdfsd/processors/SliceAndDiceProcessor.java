/*
 * Runs one subset job from a slice-and-dice model. initialize copies the model's start and end
 * dates into a date-range constraint, rejects an invalid range and validates the optional spatial
 * constraint. runLogic builds a SubsetFunction from the model's input and output paths and passes
 * it the grids, the date range and, only for a shapefile-type spatial constraint, its geometry.
 * The subset result is then mapped to an IStatus. runLogic reads m_DateRangeConstraint, which only
 * initialize fills with dates. The static helper builds a geometry builder from a shapefile model.
 */
package gov.pelvovio.everview.netcdfsd.processors;

import gov.pelvovio.everview.netcdfsd.constants.SpatialConstraintTypes;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.models.SliceAndDiceModel;
import gov.pelvovio.everview.netcdfsd.models.SliceAndDiceShapeModel;
import gov.pelvovio.everview.netcdfsd.models.SpatialConstraintModel;
import gov.pelvovio.everview.netcdfsd.subset.SubsetFunction;
import gov.pelvovio.everview.netcdfsd.subset.SubsetResult;
import gov.pelvovio.jem.internal.processor.AbstractProcessor;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;

public class SliceAndDiceProcessor extends AbstractProcessor {

      private static final String APPLICATION_NAME = "Everview Slice and Dice";
      /**
       * Used both for the superclass and as the plugin id of every Status this class returns.
       */
      private static final String PLUGIN_ID = "gov.pelvovio.everview.netcdfsd";

      /**
       * Created empty in the constructor; its dates are set only in initialize.
       */
      private final DateRangeConstraint m_DateRangeConstraint;
      private final SliceAndDiceModel m_Model;
      /**
       * Null means no spatial constraint, so no geometry is passed to the subset.
       */
      private final @Nullable SpatialConstraintModel m_SpatialConstraintModel;

      /**
       * Builds a geometry model builder from the shapefile of the given model
       *
       * @param p_SliceAndDiceShapeModel - model holding the shapefile and its geometries
       * @return - builder filled with the shapefile's CRS, geometries and attributes
       */
      public static GeometryModel.Builder shapefileGeometryBuilder(
              final SliceAndDiceShapeModel p_SliceAndDiceShapeModel) {
          // CRS, attribute names and selected attribute come from the shape model, but the
          // geometries come from the slice-and-dice model's own map.
          final ShapeModel shapeModel = p_SliceAndDiceShapeModel
                  .getShapeModel();

          final GeometryModel.Builder geometryBuilder = GeometryModel.builder();
          geometryBuilder.withCRS(shapeModel.getCerpCRS());
          geometryBuilder.withGeometry(p_SliceAndDiceShapeModel.getGeometriesMap());
          geometryBuilder.withAttributeNames(shapeModel.getAttributesList());
          geometryBuilder.withSelectedAttribute(shapeModel.getSelectedAttribute());
          return geometryBuilder;
      }

      public SliceAndDiceProcessor(final SliceAndDiceModel p_Model,
              final @Nullable SpatialConstraintModel p_SpatialConstraintModel) {
          super(PLUGIN_ID, APPLICATION_NAME);
          // A null model fails here with NullPointerException, not later during initialize or
          // runLogic.
          m_Model = Objects.requireNonNull(p_Model);
          m_SpatialConstraintModel = p_SpatialConstraintModel;

          m_DateRangeConstraint = new DateRangeConstraint();
      }

      /**
       * Wraps the nullable field so callers test presence instead of comparing with null.
       */
      private Optional<SpatialConstraintModel> getSpatialConstraintModel() {
          return Optional.ofNullable(m_SpatialConstraintModel);
      }

      @Override
      protected IStatus initialize(final IProgressMonitor p_Monitor) {

          // Both dates come from the model through toDate(); isValid below judges the resulting
          // range, and an invalid one stops initialization with an ERROR status.
          m_DateRangeConstraint.setEnd(m_Model.getEndDate().toDate());
          m_DateRangeConstraint.setStart(m_Model.getStartDate().toDate());

          if (!m_DateRangeConstraint.isValid())
              return new Status(IStatus.ERROR, PLUGIN_ID, "Could not create date constraint");

          if (getSpatialConstraintModel().isPresent()) {
              final SpatialConstraintModel constraintModel = getSpatialConstraintModel().get();

              try {
                  // Any exception from validation is logged and turned into an ERROR status
                  // instead of being thrown to the caller.
                  constraintModel.validateModel();

              } catch (final Exception e) {

                  log.error(e.getMessage(), e);
                  return new Status(IStatus.ERROR, PLUGIN_ID,
                          "Could not validate constraint model");
              }
          }

          return Status.OK_STATUS;
      }




    @Override
    protected IStatus runLogic(IProgressMonitor p_Monitor) {

        SubsetResult result = new SubsetResult();
        // With no spatial constraint, or one of a type other than SPATIAL_SHAPEFILE, the grids
        // and date range are still applied, with no geometry.
        SubsetFunction function = new SubsetFunction( m_Model.getInputFilePath(), m_Model.getOutputFilePath() );

        Optional<SpatialConstraintModel> optionalSpatialConstraint = getSpatialConstraintModel();
        // Stays null unless the constraint type is SPATIAL_SHAPEFILE.
        GeometryModel shapefileGeometry = null;

        if( optionalSpatialConstraint.isPresent() ) {

            SpatialConstraintModel spatialConstraint = optionalSpatialConstraint.get();
            GeometryModel spatialConstraintGeometry = spatialConstraint.getGeometryModel(); 

            // Only the shapefile type passes its geometry; for any other type the geometry is
            // not applied.
            if( spatialConstraint.getConstraintType().equals(SpatialConstraintTypes.SPATIAL_SHAPEFILE) ) {
                shapefileGeometry = spatialConstraintGeometry;
            }
        }

        // The dates go in twice: once inside the date-range constraint and once as the model's raw
        // start and end values.
        function.setConstraints( m_Model.getGrids(), m_DateRangeConstraint, null, null, null, null, null, null, m_Model.getStartDate(), m_Model.getEndDate(), shapefileGeometry );

        try {

            result = function.subset( p_Monitor, m_Model.getInputFilePath() );

            // A true status from the subset result maps to OK; false maps to an ERROR status
            // without an exception.
            if( result.getStatus() ) {
                return Status.OK_STATUS;
            }

            return new Status( IStatus.ERROR, PLUGIN_ID,
                 "Unable to complete subset operation." );

        } catch( Exception e ) {
            // Exceptions thrown by the subset are logged and returned as an ERROR status carrying
            // the exception, so runLogic itself does not throw them.
            log.error( "Unable to complete subset operation.", e );
            return new Status( IStatus.ERROR, PLUGIN_ID,
                     "Unable to complete subset operation.", e );
        }
    }
}
