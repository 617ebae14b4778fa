/*
 * Sets the title, size, loading text and Load and Info button ids and labels for the WMS catalog
 * dialog.
 */
package gov.pelvovio.everview.internal.constants;

public final class WMSDialogConstants
{
    // Catalog Dialog
    public static final String LOADER_DIALOG_TITLE = "WMS Catalog";

    public static final int LOADER_DIALOG_WIDTH = 800;

    public static final int LOADER_DIALOG_HEIGHT = 600;

    public static final String CATALOG_DIALOG_LOADING_TEXT = "Loading...";

    public static final int LOAD_ID = 24;

    public static final String LOAD_LABEL = "&Load";

    /**
     * Same value, 25, as ThreddsDialogConstants.INFO_ID, and it sits next to LOAD_ID 24.
     */
    public static final int INFO_ID = 25;

    public static final String INFO_LABEL = "&Info";

    /*
     * Enforces Static
     */
    private WMSDialogConstants()
    {
        // NOOP
    }
}
