/*
 * Keeps the map view and the data model in step by reacting to property change events from either
 * side. Each event's property name is mapped to the matching event enum for its source's type.
 * Names that match no constant are dropped, with a debug message when debugging is on. Date index
 * changes and a ready dataset push the date index to the world wind model, and a data reset resets
 * it. A tiling change on the featured layer is pushed back to the data model, and all other known
 * events are accepted and ignored.
 */
package gov.pelvovio.everview.dataviewer.managers;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;

import java.beans.PropertyChangeEvent;

class DataSyncManager
    extends AbstractManager
{
    private IDataModel m_DataModel;
    private IWorldWindModel m_WorldWindModel;

    DataSyncManager(IDataModel p_DataModel, IWorldWindModel p_WorldWindModel)
    {
        super(p_DataModel, p_WorldWindModel);
        m_DataModel = p_DataModel;
        m_WorldWindModel = p_WorldWindModel;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Cleared after the superclass teardown; every handler below reads these fields, so no
        // event should be delivered once dispose has run.
        m_DataModel = null;
        m_WorldWindModel = null;
    }

    /**
     * The source model argument is not used; the index is passed on as is, so a null new value is
     * forwarded unchanged.
     */
    private void handleModelDateIndexChanged(IDataModel p_Model,
                                             Integer p_NewIndex)
    {
        m_WorldWindModel.setDataLayerVisibleDateIndex(p_NewIndex);
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event)
    {
        Object source = p_Event.getSource();
        DataModelEvent event;
        WorldWindModelEvent wwEvent;
        // Dispatch is by the runtime type of the event source, not by identity, so an event from
        // any data model instance is handled the same way as one from the held model.
        if (source instanceof IDataModel)
        {
            event = null;
            try
            {
                // Enum valueOf throws IllegalArgumentException for a name with no matching
                // constant; it is caught so the event stays null and the method returns early.
                event = DataModelEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                if (Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event == null)
            {
                return;
            }

            switch (event)
            {
                // These known events need no syncing; listing them keeps them out of the default
                // branch, which logs a warning.
                case VIEW_SYNC_CHANNEL_CHANGED:
                case LOCATION_CENTERED:
                case CACHE_OVERRIDE:
                case IDENTIFY_LIST_SYNC:
                case IDENTIFY_LIST_CHANGED:
                case IDENTIFY_OBJECTS_SET:
                case IDENTIFY_OBJECTS_ADDED:
                case IDENTIFY_OBJECT_TEMP_CHANGED:
                case DATA_LOADED:
                case INDICATOR_ADDED:
                case INDICATOR_REMOVED:
                case INDICATOR_LIST_CHANGED:
                case MODE_CHANGED:
                case SHAPEFILE_MODELS_ADDED:
                case SHAPEFILE_MODEL_SELECTED:
                case SHAPEFILE_MODELS_REMOVED:
                    break;
                case DATE_SYNC_CHANNEL:
                    break;

                case DATE_INDEX_CHANGED:
                    // The new value must be an Integer or null, otherwise the cast throws
                    // ClassCastException.
                    handleModelDateIndexChanged(IDataModel.class.cast(source),
                                                Integer.class.cast(p_Event.getNewValue()));
                    break;
                case DATA_READY:
                    // Reads the held data model rather than the event source; an invalid model
                    // leaves the map's date index untouched. For example, a valid model at date
                    // index 3 makes the map show index 3.
                    if (!m_DataModel.isValid())
                    {
                        break;
                    }
                    m_WorldWindModel.setDataLayerVisibleDateIndex(m_DataModel.getCurrentDateIndex());
                    break;
                case DATA_RESET:
                    m_WorldWindModel.reset();
                    break;
                case DATA_TILING_CHANGED:
                    break;
                default:
                    // Reached only by enum constants not listed in the cases above.
                    log.warn(String.format("Unhandled event type: %s", event));
                    break;
            }
        }
        else if (source instanceof IWorldWindModel)
        {
            wwEvent = null;
            try
            {
                wwEvent = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                if (Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (wwEvent == null)
            {
                return;
            }

            switch (wwEvent)
            {
                case FEATURED_LAYER_CHANGED:
                case FOCUS_ON_DATASET:
                case VIEW_SYNC_CHANNEL_CHANGED:
                case WMS_ENTRIES_ADDED:
                case WMS_ENTRIES_REMOVED:
                case WMS_ENTRIES_VISIBILITY_CHANGED:
                case SHAPEFILE_CHECKED:
                case SHAPEFILE_LAYERS_CHANGED:
                case SHAPEFILE_LAYER_SELECTED:
                case SHAPEFILE_LAYER_CHECKED:
                case SUPPORTING_LAYER_VISIBILITY_CHANGED:
                    break;
                case FEATURED_LAYER_TILING_CHANGED:
                    // Carries the map's tiling flag back to the data model; the new value must be
                    // a Boolean or null, otherwise the cast throws ClassCastException.
                    m_DataModel.setTilingEnabled(Boolean.class.cast(p_Event.getNewValue()));
                    break;
                default:
                    log.warn(String.format("Unhandled event type: %s", wwEvent));
                    break;
            }
        }
    }
}
