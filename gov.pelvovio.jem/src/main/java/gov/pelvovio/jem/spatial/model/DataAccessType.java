package gov.pelvovio.jem.spatial.model;

/**
 * The kinds of grid a data access reads.
 */
public enum DataAccessType {
    /** A grid of x/y coordinate axes. */
    STRUCTURED_GRID,
    /** A mesh of cells made of locations. */
    UNSTRUCTURED_GRID,
    UNKNOWN;
}
