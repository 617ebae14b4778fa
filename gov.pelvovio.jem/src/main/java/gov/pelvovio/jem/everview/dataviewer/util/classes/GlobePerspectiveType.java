package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Contains the globe perspective types.
 */
public enum GlobePerspectiveType {

    /**
     * MULTI_GLOBE and SINGLE_GLOBE are the two perspective choices.
     */
    MULTI_GLOBE, SINGLE_GLOBE;

}
