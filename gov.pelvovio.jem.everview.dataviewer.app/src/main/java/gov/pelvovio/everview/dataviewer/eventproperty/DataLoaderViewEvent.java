/*
 * Identifiers for user actions and open lifecycle steps in the data loader view. The constants are
 * kept in alphabetical order. Inserting a new constant shifts the ordinal of every constant after
 * it.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum DataLoaderViewEvent
{
    BROWSE_LOCAL_CLICKED,
    BROWSE_REMOTE_CLICKED,
    CALCULATE_MIN_MAX_CLICKED,
    CANCEL_CLICKED,
    CLEAR_COLOR_RAMP_CLICKED,
    COLOR_RANGE_ADDED,
    DATE_END_SELECTION_CHANGED,
    DATE_START_SELECTION_CHANGED,
    FILE_INFO_CLICKED,
    FILE_PATH_CHANGED,
    HELP_CLICKED,
    HISTORICAL_DATASET_LOAD_CLICKED,
    IMPORT_COLOR_RAMP_CLICKED,
    LOAD_COLOR_RAMP_CLICKED,
    OK_CLICKED,
    PRESET_COLOR_RAMP_CLICKED,
    SAVE_COLOR_RAMP_CLICKED,
    VARIABLE_SELECTION_CHANGED,
    VIEW_INIT,
    VIEW_POST_OPEN,
    VIEW_PRE_OPEN;
}
