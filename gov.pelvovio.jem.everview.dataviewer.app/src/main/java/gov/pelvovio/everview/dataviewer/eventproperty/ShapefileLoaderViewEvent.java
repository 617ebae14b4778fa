/*
 * Identifiers for user actions and open lifecycle steps in the shapefile loader view, listed in
 * alphabetical order.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum ShapefileLoaderViewEvent
{
    ATTRIBUTE_SELECTION_CHANGED,
    BROWSE_LOCAL_CLICKED,
    CALCULATE_MIN_MAX_CLICKED,
    CANCEL_CLICKED,
    CLEAR_COLOR_RAMP_CLICKED,
    COLOR_RANGE_ADDED,
    FILE_PATH_CHANGED,
    HELP_CLICKED,
    IMPORT_COLOR_RAMP_CLICKED,
    LOAD_COLOR_RAMP_CLICKED,
    OK_CLICKED,
    PRESET_COLOR_RAMP_CLICKED,
    SAVE_COLOR_RAMP_CLICKED,
    VIEW_POST_OPEN,
    VIEW_PRE_OPEN;
}
