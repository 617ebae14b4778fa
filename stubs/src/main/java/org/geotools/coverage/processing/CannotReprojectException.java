/*
 * Stand-in for GeoTools' org.geotools.coverage.processing.CannotReprojectException: only the
 * members this project calls.
 */
package org.geotools.coverage.processing;

/**
 * Thrown when a grid coverage cannot be reprojected to another CRS.
 */
public class CannotReprojectException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CannotReprojectException(String p_Message) {
        super(p_Message);
    }

    public CannotReprojectException(String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
    }
}
