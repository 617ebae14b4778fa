/*
 * Names and filter strings for identify object files in KML or KMZ form: the file dialog filter
 * and label, extensions, the KML 2.2 namespace and the list element name.
 */
package gov.pelvovio.everview.netcdfsd.constants;

public interface IIdentifyObjectKMLConstants {

	public static final String FILTER_EXTENSION = "*.kml;*.kmz";
	
	public static final String FILTER_NAME = "Keyhole Markup Language File (*.kml; *.kmz)";
	
	public static final String KML_EXTENSION = ".kml";
	
	public static final String KML_FILEEXTENSION = "KML";
	
	public static final String KML_NAMESPACE = "http://www.opengis.net/kml/2.2";
	
	public static final String KMLELEMENT_IDENTIFYOBJECTLIST = "IdentifyObjectList";
	
	public static final String KMZ_EXTENSION = ".kmz";
}
