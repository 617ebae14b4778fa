/*
 * Shared user-facing strings: file dialog titles, filter patterns and labels, job names, error
 * messages, a date format, and display names of coordinate reference systems, each pairing a datum
 * and projection name with its EPSG code.
 */
package gov.pelvovio.everview.netcdfsd.constants;

public interface INetCDFSDConstants {
	
	/**
	 * Title for the file dialog that picks one or more files for a batch.
	 */
	public static final String BATCH_FILEDIALOG_TITLE 		= "Please choose the file(s) to include.";
	/**
	 * Each CRS label follows the pattern "name, EPSG:code", so the EPSG code is the text after the
	 * last comma.
	 */
	public static final String CRS_NAD_83_EPSG_4269 = "NAD 83, EPSG:4269";
	public static final String CRS_NAD_83_FLORIDA_EAST_EPSG_26958 = "NAD 83 / Florida East, EPSG:26958";
	public static final String CRS_NAD_83_UTM_ZONE_17N_EPSG_26917 = "NAD 83 / UTM Zone 17N, EPSG:26917";
	public static final String CRS_NAD27_FLORIDA_EAST_EPSG_26758 = "NAD27 / Florida East, EPSG:26758";
	public static final String CRS_NAD27_UTM_ZONE_17N_EPSG_26717 = "NAD27 / UTM Zone 17N, EPSG:26717";	
	
	public static final String CRS_NAD83_FLORIDA_EAST_FT_US_EPSG_2236 = "NAD83 / Florida East (ftUS), EPSG:2236";
	public static final String CRS_NAD83_FLORIDA_GDL_ALBERS_EPSG_3086 = "NAD83 / Florida GDL Albers, EPSG:3086";
	public static final String CRS_NAD83_HARN_EPSG_4140 = "NAD83(HARN), EPSG:4140";		

	public static final String CRS_NAD83_HARN_FLORIDA_EAST_EPSG_2777 = "NAD83(HARN) / Florida East, EPSG:2777";
	public static final String CRS_NAD83_HARN_FLORIDA_EAST_FT_US_EPSG_2881 = "NAD83(HARN) / Florida East (ftUS), EPSG:2881";
	public static final String CRS_NAD83_HARN_GEOCENTRIC_EPSG_4362 = "NAD83(HARN) (geocentric), EPSG:4362";
	public static final String CRS_NAD83_NSRS2007_FLORIDA_EAST_EPSG_3511 = "NAD83(NSRS2007) / Florida East, EPSG:3511";
	public static final String CRS_NAD83_NSRS2007_FLORIDA_EAST_FT_US_EPSG_3512 = "NAD83(NSRS2007) / Florida East (ftUS), EPSG:3512";
	public static final String CRS_NAD83_NSRS2007_FLORIDA_GDL_ALBERS_EPSG_3513 = "NAD83(NSRS2007) / Florida GDL Albers, EPSG:3513";

	public static final String CRS_WGS_72_UTM_ZONE_17N_EPSG_32217 = "WGS 72 / UTM Zone 17N, EPSG:32217";
	public static final String CRS_WGS_72BE_UTM_ZONE_17N_EPSG_32417 = "WGS 72BE / UTM Zone 17N, EPSG:32417";
	public static final String CRS_WGS_84_BLM_17N_FT_US_EPSG_32667 = "WGS 84 / BLM 17N (ftUS), EPSG:32667";
	public static final String CRS_WGS_84_EPSG_4326 = "WGS 84, EPSG:4326";
	public static final String CRS_WGS_84_GEOCENTRIC_EPSG_4328 = "WGS 84 (geocentric), EPSG:4328";
	public static final String CRS_WGS_84_UTM_ZONE_17N_EPSG_32617 = "WGS 84 / UTM Zone 17N, EPSG:32617";
	public static final String CRS_WGS_84_WORLD_MERCATOR_EPSG_3395 = "WGS 84 / World Mercator, EPSG:3395";
	
	public static final String CSV_FILTER_EXTENSION 			= "*.csv";
	public static final String CSV_FILTER_NAME 				= "Comma Separated Values(*.csv)";
	/**
	 * In SimpleDateFormat style, this gives a four-digit year, a 24-hour clock and a quoted Z that
	 * is printed as literal text, not as a zone designator, so the formatter's own time zone
	 * decides which clock is shown.
	 */
	public static final String DATE_FORMAT                  = "yyyy-MM-dd HH:mm:ss'Z'";
	
	/**
	 * Error text for the grid selection job when no grid is selected; it points the user to the
	 * Data Series tab.
	 */
	public static final String GRID_SELECTION_JOB_ERROR		= "No grid is currently selected. Please check Data Series tab to select a grid";
	public static final String GRID_SELECTION_JOBNAME		= "Get Grid Selection";
	
	/**
	 * Joins the XML and KML patterns with a semicolon, giving *.xml;*.kml;*.kmz as one filter
	 * entry that accepts all three file types.
	 */
	public static final String 
		IDENTIFY_OBJECT_FILE_EXTENSIONS = IIdentifyObjectXMLConstants.FILTER_EXTENSION +
										  ";" + IIdentifyObjectKMLConstants.FILTER_EXTENSION;
	
	/**
	 * Label that goes with the combined pattern above.
	 */
	public static final String IDENTIFY_OBJECT_SUPPORTED_FILE_TYPES = " Supported Types  (*.xml, *.kml, *.kmz)";
	
	/**
	 * Each pattern below is paired with the label that follows it, the way file dialogs take
	 * filter entries.
	 */
	public static final String NETCDF_FILTER_EXTENSION		= "*.nc";
	public static final String NETCDF_FILTER_NAME 			= "NetCDF File(*.nc)";
	public static final String SHAPEFILE_FILTER_EXTENSION 	= "*.shp";
	public static final String SHAPEFILE_FILTER_NAME 		= "ESRI ShapeFile(*.shp)";
	public static final String SUBSET_GRID_JOBNAME			= "Subset Grid";
	public static final String SUBSET_GRID_XML_JOBNAME		= "Subset Grid XML";

	/**
	 * Error text for an XML subset started with no identify objects chosen.
	 */
	public static final String XMLSUBSET_NO_IDENTIFY_OBJECTS_SELECTED = "Error. No identify objects selected to subset with.";
	
	/**
	 * Both saved filter file kinds share the *.xml pattern and differ only in their label.
	 */
	public static final String XML_DATAVALUE_FILTER_NAME 	= "XML Data Value Filters File(*.xml)";
	public static final String XML_DATE_FILTER_NAME 		= "XML Date Filters File(*.xml)";
	public static final String XML_EXTENSION                = ".xml";
	public static final String XML_FILTER_EXTENSION 		= "*.xml";

	/**
	 * Bare EPSG identifier for WGS 84, without the display label that the CRS constants above
	 * carry.
	 */
	public static final String WGS84_EPSG					= "EPSG:4326";
}
