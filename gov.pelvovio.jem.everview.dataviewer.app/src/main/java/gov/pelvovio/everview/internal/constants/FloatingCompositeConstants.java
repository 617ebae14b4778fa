/*
 * Offsets, heights, widths and icon sizes for positioning and sizing the floating composite, both
 * when it is shown and when it is hidden.
 */
package gov.pelvovio.everview.internal.constants;

/**
 * Constants for the <code>FloatingComposite</code> class.
 */
public final class FloatingCompositeConstants {
  
  /**
   * Private constructor (all constants static).
   */
  private FloatingCompositeConstants() { }
  
  // Position constants
  public static final int POSITION_BOTTOMOFFSET = 15;
  /**
   * The bottom offset is 15, while the top, left and right offsets are all 2.
   */
  public static final int POSITION_TOPOFFSET    = 2;
  public static final int POSITION_LEFTOFFSET   = 2;
  public static final int POSITION_RIGHTOFFSET  = 2;
  
  // Size constants
  public static final int MIN_HEIGHT         = 15;  // current default
  public static final int BASE_HEIGHT        = 110; // when showing full toolbar
  public static final int HEIGHT_WHILE_HIDDEN = 12; // for "hint" at full height (vs. 0)
  /**
   * The hidden width is also small but nonzero, like the hidden height.
   */
  public static final int WIDTH_WHILE_HIDDEN = 10; 
  public static final int GLOBEVIEW_EXPANDBAR_WIDTH = 195;
  public static final int HOVER_MARGIN = 8;
  
  // Icon constants
  public static final int ICON_SIZE = 20;
  public static final int ICON_BUTTON_SIZE = 18;
}
