/*
 * Identifiers for the clicks handled by the data load command.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum DataLoadCommandEvent
{
    FILE_INFORMATION_CLICKED,
    OPEN_BATCH_DATA_CLICKED,
    OPEN_EVERVIEW_STATE_CLICKED,
    SAVE_EVERVIEW_STATE_CLICKED;
}
