package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

/**
 * Constants for DataModel-related classes.
 */
public final class DataModelConstants {

  /**
   * Private constructor (all constants static).
   */
  private DataModelConstants() { }
  
  /** 
   * The default value for a section's 'sync channel'.
   */
  public static final SyncChannel DEFAULT_SYNC_CHANNEL = SyncChannel.NO_CHANNEL;
  
  
  /** 
   * The default value for a section's 'date sync channel'.
   */
  public static final DateSyncChannel DEFAULT_DATE_SYNC_CHANNEL = 
      DateSyncChannel.NO_CHANNEL;
  
  /** 
   * The default 'mode' used by featured data section(s).
   */
  public static final FeaturedDataMode DEFAULT_MODE = FeaturedDataMode.NAVIGATE;
  
  /** 
   * The default 'identify' mode to use when the user "clicks" in the globe.
   */
  public static final IdentifyMode DEFAULT_IDENTIFY_MODE = IdentifyMode.ADD_LAST;
  
  /** 
   * The default 'identify focus type' to use when the user selects an identify
   * mode involving the addition of a new section.
   */
  public static final FocusType DEFAULT_IDENTIFY_FOCUS_TYPE = 
      FocusType.CENTER_AND_ZOOM;
  
}
