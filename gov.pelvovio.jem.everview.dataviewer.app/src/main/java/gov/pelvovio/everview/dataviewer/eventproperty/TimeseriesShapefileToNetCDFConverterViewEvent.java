/*
 * Identifiers for events raised by the timeseries shapefile to NetCDF converter view.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

public enum TimeseriesShapefileToNetCDFConverterViewEvent
{
    CLOSE,
    OK_PRESSED,
    SHAPEFILE_BROWSE;
}
