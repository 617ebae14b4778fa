/*
 * Identifiers for events raised by the data view. The constants are alphabetical, so an insertion
 * shifts the later ordinals.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum DataViewEvent
{
    ANIMATION_MODE_ENABLED,
    DATE_INDEX,
    DATE_SYNC_CHANNEL,
    FOCUS_DATASET,
    IDENTIFY_MODE_ENABLED,
    IDENTIFY_OBJECT_COORDS_ADDED,
    IDENTIFY_OBJECT_RENAMED,
    IDENTIFY_OBJECT_TYPE_SELECTED,
    IDENTIFY_OBJECTS_FOCUSED,
    IDENTIFY_OBJECTS_REMOVED,
    IDENTIFY_OBJECTS_SELECTION,
    IDENTIFY_OBJECTS_SET,
    OPEN_IDENTIFY_OBJECT_FILE,
    SAVE_IDENTIFY_OBJECT_FILE,
    SECTION_CLOSE,
    VIEW_ACTIVATE,
    VIEW_SYNC_CHANNEL;
}
