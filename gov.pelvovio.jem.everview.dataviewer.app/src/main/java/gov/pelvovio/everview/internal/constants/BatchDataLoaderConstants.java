package gov.pelvovio.everview.internal.constants;

/**
 * Constants used by batch data load dialog.
 */
public final class BatchDataLoaderConstants {
  
  /**
   * Private constructor (all constants static).
   */
  private BatchDataLoaderConstants() { }
  
  /** Table column title. */
  public static final String ENTRY_FILE_ALIAS_COLUMN_TITLE = "Alias";
  /** Table column title. */
  public static final String ENTRY_FILE_PATH_COLUMN_TITLE = "File";
  /** Table column title. */
  public static final String ENTRY_VARIABLE_COLUMN_TITLE = "Variable";
  /** Table column title. */
  public static final String ENTRY_MIN_MAX_COLUMN_TITLE = "Min/Max";
  /** Table column title. */
  public static final String ENTRY_DATE_START_COLUMN_TITLE = "Start Date";
  /** Table column title. */
  public static final String ENTRY_DATE_END_COLUMN_TITLE = "End Date";
  /** Table column title. */
  public static final String ENTRY_TILING_COLUMN_TITLE = "Layers";
  /** Table column title. */
  public static final String ENTRY_SECTION_ID_COLUMN_TITLE = "Order";
  
  /** Table column width. */
  public static final int ENTRY_FILE_ALIAS_COLUMN_WIDTH = 100;
  /** Table column width. */
  public static final int ENTRY_FILE_PATH_COLUMN_WIDTH = 150;
  /** Table column width. */
  public static final int ENTRY_VARIABLE_COLUMN_WIDTH = 150;
  /** Table column width. */
  public static final int ENTRY_MIN_MAX_COLUMN_WIDTH = 250;
  /** Table column width. */
  public static final int ENTRY_DATE_COLUMN_WIDTH = 130;
  /** Table column width. */
  public static final int ENTRY_TILING_COLUMN_WIDTH = 135;
  /** Table column width. */
  public static final int ENTRY_SECTION_ID_COLUMN_WIDTH = 53;
  
  /** Table width. */
  public static final int ENTRIES_TABLE_WIDTH = 900;
  /** Table height. */
  public static final int ENTRIES_TABLE_HEIGHT = 180;

}
