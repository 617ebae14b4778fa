/*
 * Identifiers for state changes reported by the data model. The constants are alphabetical, so
 * adding one in place changes the ordinals of those that follow.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum DataModelEvent
{
    CACHE_OVERRIDE,
    DATA_LOADED,
    DATA_READY,
    DATA_RESET,
    DATA_TILING_CHANGED,
    DATE_INDEX_CHANGED,
    DATE_SYNC_CHANNEL,
    IDENTIFY_LIST_CHANGED,
    IDENTIFY_LIST_SYNC,
    IDENTIFY_OBJECT_TEMP_CHANGED,
    IDENTIFY_OBJECTS_ADDED,
    IDENTIFY_OBJECTS_SET,
    INDICATOR_ADDED,
    INDICATOR_LIST_CHANGED,
    INDICATOR_REMOVED,
    LOCATION_CENTERED,
    MODE_CHANGED,
    SHAPEFILE_MODEL_SELECTED,
    SHAPEFILE_MODELS_ADDED,
    SHAPEFILE_MODELS_REMOVED,
    VIEW_SYNC_CHANNEL_CHANGED;
}
