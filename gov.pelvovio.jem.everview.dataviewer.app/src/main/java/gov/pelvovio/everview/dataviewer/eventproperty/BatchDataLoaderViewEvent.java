/*
 * Identifiers for user actions in the batch data loader view. The constants are listed
 * alphabetically.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum BatchDataLoaderViewEvent
{
    BROWSE_LOCAL_FOLDER_SELECTED,
    DATASET_SELECTION_CHANGED,
    DATE_SYNC_SELECTED,
    FILE_LOAD_TYPE_SELECTED,
    MOVE_DOWN_SELECTED,
    MOVE_UP_SELECTED,
    OK_AND_SAVE_CLICKED,
    REMOVE_ENTRIES_SELECTED,
    REORDER_ON_SORT_SELECTED,
    VARIABLES_LOAD_TYPE_SELECTED;
}
