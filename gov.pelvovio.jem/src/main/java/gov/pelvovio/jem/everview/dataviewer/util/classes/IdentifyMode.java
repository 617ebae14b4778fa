package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * How mouse clicks affect existing identify objects.
 */
public enum IdentifyMode {
    /**
     * At each mouse click a new identify object is added
     **/
    ADD_LAST,
    /**
     * At each mouse click the old multi identify object is updated else the last identify object is replaced
     **/
    REPLACE_LAST;
}
