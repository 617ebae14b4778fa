/*
 * Identifiers for changes reported by the batch load model.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum BatchLoadModelEvent
{
    ENTRIES_CHANGED,
    STATE_CHANGED,
    STATE_FILE_PATH_CHANGED;
}
