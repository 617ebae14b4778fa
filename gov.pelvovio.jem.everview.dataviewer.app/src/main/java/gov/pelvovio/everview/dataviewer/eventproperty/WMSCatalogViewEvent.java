/*
 * Identifiers for button clicks in the WMS catalog view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum WMSCatalogViewEvent
{
    ADD_CLICKED,
    EXPAND_CLICKED,
    INFO_CLICKED,
    LOAD_CLICKED,
    OK_CLICKED,
    REMOVE_CLICKED;
}
