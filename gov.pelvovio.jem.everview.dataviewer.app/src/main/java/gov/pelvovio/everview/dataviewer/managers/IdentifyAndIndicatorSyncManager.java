/*
 * Mirrors identify objects, indicators and the temporary identify object from one data model onto
 * its paired WorldWind model. Events from the data model are matched to DataModelEvent constants
 * in propertyChange and handled by the methods that push the current lists across. Indicator add
 * and remove events are fired again as a list change rather than handled directly. Transform
 * failures are logged with abbreviated contents and do not stop event handling. After dispose both
 * model references are null, so no further events may be handled.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;

import org.opengis.referencing.operation.TransformException;

/**
 * Handles identify object and indicator syncing for a DataModel, WorldWindModel pair.
 * 
 */
class IdentifyAndIndicatorSyncManager extends AbstractManager {

   private IDataModel m_DataModel;
   private IWorldWindModel m_WorldWindModel;

   IdentifyAndIndicatorSyncManager(IDataModel p_DataModel,
                                   IWorldWindModel p_WorldWindModel) {
      // Both models are passed to the superclass, which owns listening and its removal in dispose.
      super(p_DataModel, p_WorldWindModel);
      m_DataModel = p_DataModel;
      m_WorldWindModel = p_WorldWindModel;
   }

   @Override
   public void dispose() {
      super.dispose();

      // References are dropped after super.dispose, so handlers that run afterwards would meet
      // null models.
      m_DataModel = null;
      m_WorldWindModel = null;
   }

   private void handleDataModelIdentifyListChanged() {

      // The whole current set is pushed each time, so added, set and changed events all end in the
      // same state.
      ImmutableSet<IdentifyObject> identifyObjects =
         ImmutableSet.copyOf(m_DataModel.getIdentifyObjects());

      try {
         m_WorldWindModel.setIdentifyObjects(identifyObjects);
      } catch (TransformException e) {
         // The log lists the objects in abbreviated form to keep the message short.
         String message = new StringBuilder("Unable to transform coordinates for identify objects: ")
            .append(Arrays.toString(Abbreviation.of(identifyObjects.toArray())))
            .toString();
         log.error(message, e);
      }

      // Runs after the set, whether or not it failed, so a current temporary object's annotation
      // is applied on top of the new identify objects.
      if (m_DataModel.getTemporaryIdentifyObject() != null) {
         m_WorldWindModel
            .addTemporaryIdentifyObjectAnnotation(m_DataModel.getTemporaryIdentifyObject());
      }
   }

   private void handleDataModelIndicatorListChanged() {

      ImmutableSet<Indicator> indicators =
         ImmutableSet.copyOf(m_DataModel.getIndicatorList());

      try {
         m_WorldWindModel.setIndicators(indicators);
      } catch (Exception e) {
         String message = new StringBuilder("Unable to transform coordinates for indicators: ")
            .append(Arrays.toString(Abbreviation.of(indicators.toArray())))
            .toString();
         log.error(message, e);
      }
   }

   private void handleDataModelTemporaryIdentifyObjectChanged() {
      TemporaryIdentifyObject tmpIdObj =
         m_DataModel.getTemporaryIdentifyObject();

      // A point-type temporary object removes the temporary layers. Any other geometry type is
      // shown as an annotation.
      if (tmpIdObj.getType() == GeometryType.POINT) {
         m_WorldWindModel.removeTemporaryIdentifyObjectLayers();
      }
      else {
         m_WorldWindModel.addTemporaryIdentifyObjectAnnotation(tmpIdObj);
      }
   }

   @Override
   public void propertyChange(PropertyChangeEvent p_Event) {

      Object s = p_Event.getSource();
      if (s instanceof IDataModel) {
         DataModelEvent event = null;

         try {
            event = DataModelEvent.valueOf(p_Event.getPropertyName());
         } catch (IllegalArgumentException e) {
            if (Debug.debug()) {
               log.debug(String.format("%s is not a handled property.",
                                       p_Event.getPropertyName()));
            }
         }

         if (event != null) {
            switch (event) {

               case IDENTIFY_LIST_CHANGED:
                  handleDataModelIdentifyListChanged();
                  break;
               case INDICATOR_LIST_CHANGED:
                  handleDataModelIndicatorListChanged();
                  break;
               case IDENTIFY_OBJECTS_ADDED:
                  handleDataModelIdentifyListChanged();
                  break;
               case IDENTIFY_OBJECTS_SET:
                  handleDataModelIdentifyListChanged();
                  break;
               case IDENTIFY_OBJECT_TEMP_CHANGED:
                  handleDataModelTemporaryIdentifyObjectChanged();
                  break;
               case INDICATOR_ADDED:
                  // Re-fire as an indicator list change
                  m_DataModel
                     .firePropertyChange(DataModelEvent.INDICATOR_LIST_CHANGED
                        .toString());
                  break;
               case INDICATOR_REMOVED:
                  // Re-fire as an indicator list change
                  m_DataModel
                     .firePropertyChange(DataModelEvent.INDICATOR_LIST_CHANGED
                        .toString());
                  break;

               // Explicitly unhandled:
               case CACHE_OVERRIDE:
               case DATA_LOADED:
               case DATA_READY:
               case DATA_RESET:
               case DATA_TILING_CHANGED:
               case DATE_INDEX_CHANGED:
               case DATE_SYNC_CHANNEL:
               case IDENTIFY_LIST_SYNC:
               case LOCATION_CENTERED:
               case MODE_CHANGED:
               case SHAPEFILE_MODEL_SELECTED:
               case SHAPEFILE_MODELS_ADDED:
               case SHAPEFILE_MODELS_REMOVED:
               case VIEW_SYNC_CHANNEL_CHANGED:
                  break;
               default:
                  log.warn(String.format("Unhandled event type: %s", event));
                  break;
            }
         }
      }
   }
}
