package gov.pelvovio.everview.internal.constants;

/**
 * Constants that are used by the animation controls.
 */
public final class AnimationConstants {

  /**
   * Private constructor.
   */
  private AnimationConstants() { }

  // Animation dialog constants
  /** Animation entry start date column title. */
  public static final String ENTRY_DATE_START_COLUMN_TITLE = "Start Date";
  /** Animation entry date column width. */
  public static final int    ENTRY_DATE_COLUMN_WIDTH = 130;
  /** Animation entry end date column title. */
  public static final String ENTRY_DATE_END_COLUMN_TITLE = "End Date";
  /** Animation entry globe column title.  */
  public static final String ENTRY_SECTION_ID_COLUMN_TITLE = "Globe #";
  /** Animation entry globe column width. */
  public static final int    ENTRY_SECTION_ID_COLUMN_WIDTH = 53;
  /** Animation entry file alias column title. */
  public static final String ENTRY_ALIAS_COLUMN_TITLE = "Alias";
  /** Animation entry file alias column width. */
  public static final int    ENTRY_ALIAS_COLUMN_WIDTH = 100;
  /** Animation entry file path column title. */
  public static final String ENTRY_FILE_PATH_COLUMN_TITLE = "File";
  /** Animation entry file path column width. */
  public static final int    ENTRY_FILE_PATH_COLUMN_WIDTH = 150;
  /** Animation entry variable column title. */
  public static final String ENTRY_VARIABLE_COLUMN_TITLE = "Variable";
  /** Animation entry variable column width. */
  public static final int    ENTRY_VARIABLE_COLUMN_WIDTH = 150;
  /** Animation entries table width. */
  public static final int    ENTRIES_TABLE_WIDTH = 750;
  /** Animation entries table height. */
  public static final int    ENTRIES_TABLE_HEIGHT = 180;

  // Animation constants

  /** Initial speed of the animation. */
  public static final float  INITIAL_SPEED = 1.0f;
  /** Animation speed increment. */
  public static final int    SPEED_CONTROL_INCREMENT = 10;
}
