/*
 * Identifiers for additions and removals in the WMS catalog model.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum WMSCatalogModelEvent
{
    ENTRIES_ADDED,
    ENTRIES_REMOVED;
}
