package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

/**
 * Constants internal to the DataViewer.
 */
public final class ConstantsInternal {

  /** Private constructor.  */
  private ConstantsInternal() { }
  
  // =======================================================
  // MESSAGES
  // =======================================================
  
  /** General "NULL argument error" message.*/
  public static final String NULL_ARGUMENT_ERROR = "argument cannot be null.";
  
  /** General "already disposed error" message. */
  public static final String DISPOSED_ERROR = "Disposed";
  
  // =======================================================
  // FILE PATHS
  // =======================================================

  /** Log4J configuration file. */
  public static final String LOG_CONFIG_PATH = "/src/log4j.properties";

  /** Plugin file path. */
  public static final String PLUGIN_FILE_PATH = "/plugin.xml";

  /** Product file path. */
  public static final String PRODUCT_FILE_PATH = "/everview.product";

  // =======================================================
  // MISC VALUES
  // =======================================================
  
  /** Time (milliseconds) for data loading wait to let WorldWind breathe.*/
  public static final int DATA_LOAD_SLEEP_FOR_WORLDWIND = 500;

  /** STRING pref (boolean) default placeholder.*/
  public static final int PREF_BOOLEAN_DEFAULT = 0;
  /** STRING pref (boolean) false placeholder.*/
  public static final int PREF_BOOLEAN_FALSE = 1;
  /** STRING pref (boolean) true placeholder.*/
  public static final int PREF_BOOLEAN_TRUE = 2;
  
  /** 
   * Null placeholder string used to store STRING prefs that 
   * were unset (i.e., 'null').
   */
  public static final String STRING_PREF_NULL_PLACEHOLDER = "NULL";
  
  /** Minimum abbreviation length for a featured data palette.*/
  public static final int ABBREVIATION_MIN_LENGTH = 4;
  
  /** Maximum abbreviation length for a featured data palette.*/
  public static final int ABBREVIATION_MAX_LENGTH = 30;
  
  /** Maximum number of globe sections that can be displayed.*/
  public static final int MAX_GLOBE_SECTION_COUNT = 8;
  
  /** Maximum number of globe sections that can be displayed PER PAGE.*/
  public static final int MAX_GLOBE_SECTIONS_PER_PAGE = 4;
  
  /** 
   * Image format used for featured data.
   */
  public static final String FEATURED_DATA_IMAGE_FORMAT = 
      FileExtension.PNG.getExtension().toUpperCase();
  
  /** 
   * Image format used for WMS.
   */
  public static final String WMS_IMAGE_FORMAT = 
      FileExtension.PNG.getExtension().toUpperCase();
  
  // =======================================================
  // FEATURED DATA STATEFILE READER MESSAGES
  // =======================================================
  
  /** Could not load or generate color ramp from state file.*/
  public static final String MESSAGE_FEATUREDDATA_STATEFILE_NO_COLORRAMP =
      "Could not load or generate color ramp from state file.";
  
  /** Could not get selected variable from state file.*/
  public static final String MESSAGE_FEATUREDDATA_STATEFILE_NO_VARIABLE =
      "Could not get selected variable from state file.";
  
  /** Could not get data file location from state file.*/
  public static final String MESSAGE_FEATUREDDATA_STATEFILE_NO_FILENAME =
      "Could not get data file location from state file.";
  
  /** Could not get selected dates from state file.*/
  public static final String MESSAGE_FEATUREDDATA_STATEFILE_NO_DATELIST =
      "Could not get selected dates from state file.";
  
}
