/*
 * Stand-in for GeoTools' org.opengis.referencing.FactoryException (the GeoAPI 2 name; GeoAPI 3.0.2
 * has it as org.opengis.util.FactoryException, which this extends): only the members this project
 * calls.
 */
package org.opengis.referencing;

/**
 * Thrown when a factory cannot create a referencing object (a CRS or a transform).
 */
public class FactoryException extends org.opengis.util.FactoryException {
    private static final long serialVersionUID = 1L;

    public FactoryException() {
        super();
    }

    public FactoryException(String p_Message) {
        super(p_Message);
    }

    public FactoryException(String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
    }

    public FactoryException(Throwable p_Cause) {
        super(p_Cause);
    }
}
