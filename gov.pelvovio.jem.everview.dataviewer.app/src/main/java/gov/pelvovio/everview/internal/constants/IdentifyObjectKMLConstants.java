/*
 * File-dialog filter strings and an element name for importing and exporting identify objects as
 * KML or KMZ files.
 */
package gov.pelvovio.everview.internal.constants;

/**
 * Constants that are used for Keyhole Markup Language (KML) file import/export.
 */
public final class IdentifyObjectKMLConstants {
  // NOTE: KML 'compressed' files are also labeled with
  //       .kmz extensions in some cases
  
  /**
   * Private constructor.
   */
  private IdentifyObjectKMLConstants() { }
  
  public static final String KMLELEMENT_IDENTIFYOBJECTLIST = "IdentifyObjectList";
  
  // Prompt configuration
  public static final String FILTER_EXTENSIONS = "*.kml;*.kmz";
  /**
   * This label lists the same two patterns that FILTER_EXTENSIONS joins with a semicolon.
   */
  public static final String FILTER_NAMES      = "Keyhole Markup Language File (*.kml; *.kmz)";
}
