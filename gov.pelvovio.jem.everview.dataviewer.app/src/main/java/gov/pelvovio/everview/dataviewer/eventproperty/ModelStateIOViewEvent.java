/*
 * Identifiers for the open and save clicks in the model state I/O view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum ModelStateIOViewEvent
{
    OPEN_DATA_CLICKED,
    OPEN_GLOBE_STATE_CLICKED,
    OPEN_REMOTE_DATA_CLICKED,
    OPEN_SUPPORTING_DATA_CLICKED,
    SAVE_GLOBE_STATE_CLICKED;
}
