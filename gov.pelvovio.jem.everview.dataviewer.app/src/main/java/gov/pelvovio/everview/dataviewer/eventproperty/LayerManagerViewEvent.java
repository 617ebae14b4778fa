/*
 * Identifiers for events raised by the layer manager view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum LayerManagerViewEvent
{
    LAYER_DRAGGED,
    LAYER_SELECTION_CHANGED,
    OPACITY_VALUE_CHANGED;
}
