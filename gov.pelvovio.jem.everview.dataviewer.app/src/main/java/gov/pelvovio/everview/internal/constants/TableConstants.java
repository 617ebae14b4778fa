/*
 * Holds tuning numbers for a lazily loaded table view: scheduling delays with their TimeUnit, load
 * block sizes, cell-size defaults with min and max bounds, and division limits for unstructured
 * grid dialogs. Delays and intervals are bare ints whose unit comes only from the matching
 * TimeUnit constant.
 */
package gov.pelvovio.everview.internal.constants;

import java.util.concurrent.TimeUnit;

public final class TableConstants
{
    // Lazy Cell Updater
    public static final int LAZYCELLUPDATER_INITIAL_DELAY = 100;

    /**
     * With LAZYCELLUPDATER_SCHEDULING_TIMEUNIT set to MILLISECONDS, the cell updater starts after
     * 100 ms and repeats every 100 ms.
     */
    public static final int LAZYCELLUPDATER_REFRESH_INTERVAL = 100;

    public static final TimeUnit LAZYCELLUPDATER_SCHEDULING_TIMEUNIT = TimeUnit.MILLISECONDS;

    // Lazy loading Data Provider
    public static final String LAZYDATAPROVIDER_PLACEHOLDER_VALUE = "Loading...";

    /**
     * A block of 30 rows by 15 columns covers 450 cells.
     */
    public static final int LAZYDATAPROVIDER_ROW_BLOCK_SIZE = 30;

    public static final int LAZYDATAPROVIDER_COL_BLOCK_SIZE = 15;

    public static final int LAZYDATAPROVIDER_INITIAL_DELAY = 100;

    /**
     * At 50 ms the data provider refreshes twice as often as the cell updater's 100 ms.
     */
    public static final int LAZYDATAPROVIDER_REFRESH_INTERVAL = 50;

    public static final TimeUnit LAZYDATAPROVIDER_SCHEDULING_TIMEUNIT = TimeUnit.MILLISECONDS;

    // TABLE CANVAS
    public static final int TABLE_UPDATE_TASK_DELAY = 25;

    /**
     * The 85 by 20 defaults fall inside the 15 to 500 bounds on both axes; keep any new default
     * within them.
     */
    public static final int TABLE_VIEW_CELL_WIDTH_DEFAULT = 85;

    public static final int TABLE_VIEW_CELL_HEIGHT_DEFAULT = 20;

    public static final int TABLE_VIEW_CELL_WIDTH_MIN = 15;

    public static final int TABLE_VIEW_CELL_HEIGHT_MIN = 15;

    public static final int TABLE_VIEW_CELL_WIDTH_MAX = 500;

    public static final int TABLE_VIEW_CELL_HEIGHT_MAX = 500;

    public static final int TABLE_VIEW_ROW_HEADER_WIDTH = 100;

    /**
     * Tied to TABLE_VIEW_CELL_HEIGHT_DEFAULT, so raising the cell height to 25 also makes the
     * column header 25.
     */
    public static final int TABLE_VIEW_COLUMN_HEADER_HEIGHT_DEFAULT = TABLE_VIEW_CELL_HEIGHT_DEFAULT;

    // Unstructured Grid Dialogs
    public static final int UNSTRUCTURED_GRID_HORIZONTAL_DIVISIONS_DEFAULT = 300;

    /**
     * The 300 default sits within the 1 to 10000 bounds; a minimum of 1 rules out zero divisions.
     */
    public static final int UNSTRUCTURED_GRID_VERTICAL_DIVISIONS_DEFAULT = 300;

    public static final int UNSTRUCTURED_GRID_HORIZONTAL_DIVISIONS_MIN = 1;

    public static final int UNSTRUCTURED_GRID_VERTICAL_DIVISIONS_MIN = 1;

    public static final int UNSTRUCTURED_GRID_HORIZONTAL_DIVISIONS_MAX = 10000;

    public static final int UNSTRUCTURED_GRID_VERTICAL_DIVISIONS_MAX = 10000;

    /*
     * Enforces Static
     */
    private TableConstants()
    {
        // NOOP
    }
}
