package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

/**
 * Constants that are used for Everview eXtensible Markup Language (XML) file 
 * import/export.
 */
public final class IdentifyObjectXMLConstants {

  /**
   * Private constructor.
   */
  private IdentifyObjectXMLConstants() { }
  
  // Prompt configuration
  /** Everview (XML-based) Identify Object file filter extension.*/
  public static final String FILTER_EXTENSIONS = FileExtension.IOBJ.getFilterExtension();
  
  /** Everview (XML-based) Identify Object file filter name.*/
  public static final String FILTER_NAMES = FileExtension.IOBJ.getFilterName();
}
