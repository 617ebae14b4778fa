/*
 * Identifiers for layer, shapefile, WMS and view-sync changes reported by the WorldWind model,
 * listed in alphabetical order.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum WorldWindModelEvent
{
    FEATURED_LAYER_CHANGED,
    FEATURED_LAYER_TILING_CHANGED,
    FOCUS_ON_DATASET,
    SHAPEFILE_CHECKED,
    SHAPEFILE_LAYER_CHECKED,
    SHAPEFILE_LAYER_SELECTED,
    SHAPEFILE_LAYERS_CHANGED,
    SUPPORTING_LAYER_VISIBILITY_CHANGED,
    VIEW_SYNC_CHANNEL_CHANGED,
    WMS_ENTRIES_ADDED,
    WMS_ENTRIES_REMOVED,
    WMS_ENTRIES_VISIBILITY_CHANGED;
}
