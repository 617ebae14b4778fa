/*
 * Identifiers for server, dataset and history actions in the THREDDS browsing dialogs, listed in
 * alphabetical order.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum ThreddsEvent
{
    ADD_SERVER_CLICKED,
    BROWSE_SERVER_CLICKED,
    CANCEL_CLICKED,
    CATALOG_URL_CHANGED,
    CLOSE_CLICKED,
    DATASET_CHOSEN,
    DATASET_EXPAND_CLICKED,
    DATASET_INFO_CLICKED,
    EDIT_SERVER_CLICKED,
    HISTORY_SELECTION_CHANGED,
    ITEM_ADDED,
    ITEM_EDITED,
    ITEM_REMOVED,
    LOAD_HISTORY_CLICKED,
    REMOVE_SERVER_CLICKED,
    SERVER_SELECTION_CHANGED;
}
