/*
 * Identifiers for changes reported by the animation model.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum AnimationModelEvent
{
    MODE_CHANGED,
    SPEED_CHANGED;
}
