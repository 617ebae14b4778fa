/*
 * Stand-in for GeoTools' org.geotools.feature.SchemaException: only the members this project calls.
 */
package org.geotools.feature;

/**
 * Thrown when a feature type description cannot be read.
 */
public class SchemaException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchemaException(String p_Message) {
        super(p_Message);
    }

    public SchemaException(String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
    }
}
