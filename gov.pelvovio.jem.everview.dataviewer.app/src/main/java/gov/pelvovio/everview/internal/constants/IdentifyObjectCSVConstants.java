package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

/**
 * Constants that are used for comma-separated value (csv) file import/export.
 */
public final class IdentifyObjectCSVConstants {

  /**
   * Private constructor.
   */
  private IdentifyObjectCSVConstants() { }
  
  // Prompt configuration
  /** CSV file filter extension. */
  public static final String FILTER_EXTENSIONS = FileExtension.CSV.getFilterExtension();
  /** CSV file filter name. */
  public static final String FILTER_NAMES      = FileExtension.CSV.getFilterName();
}
