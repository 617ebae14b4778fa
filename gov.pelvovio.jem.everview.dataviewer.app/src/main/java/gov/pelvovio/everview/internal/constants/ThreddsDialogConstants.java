/*
 * Sets sizes, titles and button labels for the THREDDS server-list dialog and the catalog dialog.
 */
package gov.pelvovio.everview.internal.constants;

public final class ThreddsDialogConstants
{
    // Servers Dialog 
    public static final int SERVERS_DIALOG_WIDTH = 800;

    public static final int SERVERS_DIALOG_HEIGHT = 600;

    public static final String SERVERS_DIALOG_TITLE = "THREDDS Servers";

    public static final String SERVERS_DIALOG_NEW_SERVER_TITLE = "Enter Thredds Server";

    public static final String SERVERS_DIALOG_NEW_SERVER_MESSAGE = "URL:";

    public static final String SERVERS_DIALOG_NEW_SERVER_INITIAL_TEXT = "http://";

    // Catalog Dialog
    public static final int CATALOG_DIALOG_WIDTH = 500;

    public static final int CATALOG_DIALOG_HEIGHT = 300;

    public static final String CATALOG_DIALOG_LOADING_TEXT = "Loading...";

    /**
     * Ends in ": " so a catalog name can be appended straight after it.
     */
    public static final String CATALOG_DIALOG_TITLE = "THREDDS Catalog: ";

    /**
     * Has the same value, 25, as WMSDialogConstants.INFO_ID.
     */
    public static final int INFO_ID = 25;

    public static final String INFO_LABEL = "&Info";

    public static final String LOAD_LABEL = "&Load";

    /*
     * Enforces Static
     */
    private ThreddsDialogConstants()
    {
        // NOOP
    }
}
