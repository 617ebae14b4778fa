/*
 * Column widths, history-count limits, a shared icon and job-property keys for the data loader
 * dialog.
 */
package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.everview.dataviewer.util.Images;

import org.eclipse.swt.graphics.Image;

/**
 * Constants used by the data loader dialog.
 */
public final class DataLoaderConstants {

  /**
   * Private constructor.
   */
  private DataLoaderConstants() { }
  
  // Table col widths
  public static final int FILENAME_COLUMN_WIDTH = 150;
  public static final int VARIABLENAME_COLUMN_WIDTH = 100;
  public static final int DATE_COLUMN_WIDTH = 160;
  public static final int COLORRAMP_COLUMN_WIDTH = 100;
  public static final int PALETTE_NAME_COLUMN_WIDTH = 250;
  public static final int PALETTE_COLUMN_WIDTH = 150;
  
  
  // Date search combo box max height
  public static final int DATE_SEARCH_COMBO_MAX_HEIGHT = 50;

  /**
   * THREDDS history count bounds: the default of 15 sits inside the 0 to 100 range set by MIN and
   * MAX.
   */
  public static final int THREDDS_HISTORY_COUNT_DEFAULT = 15;
  public static final int THREDDS_HISTORY_COUNT_MAX = 100;
  public static final int THREDDS_HISTORY_COUNT_MIN = 0;
  
  public static final int DATASET_HISTORY_COUNT_DEFAULT = 15;
  /**
   * A height rather than a count, though it sits among the dataset history count limits.
   */
  public static final int DATASET_HISTORY_HEIGHT = 150;
  public static final int DATASET_HISTORY_COUNT_MAX = 100;
  public static final int DATASET_HISTORY_COUNT_MIN = 0;
  
  /**
   * Built by one call when the class is first initialized, so every reader of this constant shares
   * the same Image instance.
   */
  public static final Image IMAGE_REMOTE_DATASET = 
      Images.WEB_BROWSER.createImage();
  
  /** 
   * Job property to indicate that this is an actual user job
   * as opposed to a swatch cache job.
   */
  public static final String IS_USER_JOB_PROPERTY = "UserJob";

  /** Use this value to indicate User Job. */
  public static final String IS_USER_JOB_VALUE_ENABLED = "true";
}
