/*
 * A single identifier for a change in the color ramp range list.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum ColorRampEvent
{
    RANGE_LIST_CHANGED;
}
