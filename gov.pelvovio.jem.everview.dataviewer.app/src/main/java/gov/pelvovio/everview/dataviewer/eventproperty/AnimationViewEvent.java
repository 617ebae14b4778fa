/*
 * Identifiers for events raised by the animation view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum AnimationViewEvent
{
    CONFIGURE,
    MODE_CHANGED,
    SPEED_CHANGED,
    SPEED_CHANGED_DELTA;
}
