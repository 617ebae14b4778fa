/*
 * Column titles and widths, size limits and a default flag for the color ramp editor's table of
 * color items, each held as a static final constant in a class that cannot be instantiated.
 */
package gov.pelvovio.everview.internal.constants;

/**
 * UI constants for the ColorRampEditor.
 */
public final class ColorRampUIConstants {

  /**
   * Private constructor (all constants static).
   */
  private ColorRampUIConstants() { }
  
  // Table column titles/widths
  public static final String COLOR_ITEM_NAME_COLUMN_TITLE = "Name";
  public static final String COLOR_ITEM_COLOR_VALUE_COLUMN_TITLE = "Color";
  public static final String COLOR_ITEM_LOWER_BOUND_TYPE_COLUMN_TITLE = ">/>=";
  public static final String COLOR_ITEM_LOWER_BOUND_COLUMN_TITLE = "Min";
  public static final String COLOR_ITEM_UPPER_BOUND_TYPE_COLUMN_TITLE = "</<=";
  public static final String COLOR_ITEM_UPPER_BOUND_COLUMN_TITLE = "Max";
  /**
   * The remove column's title is one space character, which leaves that header blank to the eye
   * while the title string is still not empty.
   */
  public static final String COLOR_ITEM_REMOVE_COLUMN_TITLE = " ";
  public static final int COLOR_ITEM_NAME_COLUMN_WIDTH = 150;
  public static final int COLOR_ITEM_COLOR_VALUE_COLUMN_WIDTH = 120;
  /**
   * One width serves both the lower and upper bound-type columns, and
   * COLOR_ITEM_BOUND_COLUMN_WIDTH likewise serves both the Min and Max columns.
   */
  public static final int COLOR_ITEM_BOUND_TYPE_COLUMN_WIDTH = 45;
  public static final int COLOR_ITEM_BOUND_COLUMN_WIDTH = 140;
  public static final int COLOR_ITEM_REMOVE_COLUMN_WIDTH = 20;
  public static final int COLOR_RAMP_EDITOR_TABLE_WIDTH = 600;
  public static final int COLOR_RAMP_EDITOR_TABLE_HEIGHT = 150;
  
  // Value constraints
  public static final int MIN_CUSTOM_COLORS = 1;
  public static final int MAX_CUSTOM_COLORS = 128;
  
  // Default values
  public static final boolean SHOW_COLOR_RAMP_CLASS_NAMES_DEFAULT = true;
}
