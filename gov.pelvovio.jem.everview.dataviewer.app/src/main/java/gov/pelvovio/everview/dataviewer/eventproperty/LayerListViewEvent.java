/*
 * Identifiers for check, focus, configure and remove actions in the layer list view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum LayerListViewEvent
{
    BASE_LAYER_CHECKED,
    ENTRY_CONFIGURE,
    ENTRY_FOCUSED,
    ENTRY_REMOVED,
    FEATURED_LAYER_CHECKED,
    SHP_CHECKED,
    SHP_LAYER_CHECKED,
    WMS_CHECKED,
    WMS_LAYER_CHECKED;
}
