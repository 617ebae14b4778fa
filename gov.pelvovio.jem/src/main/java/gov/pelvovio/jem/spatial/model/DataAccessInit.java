package gov.pelvovio.jem.spatial.model;

/**
 * The properties a data access is created from (DataAccessFactory.create).
 */
public enum DataAccessInit {
    /** String: path or URL of the dataset. Required. */
    FILE_PATH,
    /** String: name of the data variable. Required. */
    VARIABLE_NAME,
    /** Integer[]: time indices of the file to use; null for all. */
    DATE_INDICES,
    /** MAMath.MinMax: the data range when already known; null to leave it unset. */
    MIN_MAX;
}
