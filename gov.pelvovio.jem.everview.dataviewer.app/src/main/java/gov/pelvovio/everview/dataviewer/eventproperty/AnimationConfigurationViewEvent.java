/*
 * Identifiers for events raised by the animation configuration view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum AnimationConfigurationViewEvent
{
    DATE_SYNC_SELECTED,
    HELP_CLICKED,
    SELECTION_CHANGED;
}
