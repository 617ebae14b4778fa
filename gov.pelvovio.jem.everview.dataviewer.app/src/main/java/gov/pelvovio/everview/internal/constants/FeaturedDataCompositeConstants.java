package gov.pelvovio.everview.internal.constants;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;

/** 
 * Constants for the FeaturedDataComposite.
 * <p>Only a few values are required, most of the layout values  
 * are owned by the IConstants interface.
 */
public final class FeaturedDataCompositeConstants {

  /**
   * Private constructor.
   */
  private FeaturedDataCompositeConstants() { }
  
  // breakdown composite: value table
  /** Breakdown composite: value table name column width. */
  public static final int NAME_COLUMN_WIDTH = 75;
  /** Breakdown composite: value table value column width. */
  public static final int VALUE_COLUMN_WIDTH = 75;
  
  /** 
   * Size (in pixels) for toolbar icon buttons. 
   */
  public static final int ICON_BUTTON_SIZE = IConstants.IS_FLOATING_WIDGET_DISABLED ? 30 : 17;
  
  /** 
   * Size (in pixels) for toolbar icons (i.e., Images).
   */
  public static final int ICON_SIZE = 15;
}
