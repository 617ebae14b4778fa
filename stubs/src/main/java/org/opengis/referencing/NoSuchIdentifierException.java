/*
 * Stand-in for GeoTools' org.opengis.referencing.NoSuchIdentifierException (the GeoAPI 2 name; GeoAPI
 * 3.0.2 has it as org.opengis.util.NoSuchIdentifierException, which this extends): only the members
 * this project calls.
 */
package org.opengis.referencing;

/**
 * Thrown when a factory does not know the method (operation) name it is asked for.
 */
public class NoSuchIdentifierException extends org.opengis.util.NoSuchIdentifierException {
    private static final long serialVersionUID = 1L;

    public NoSuchIdentifierException(String p_Message, String p_Identifier) {
        super(p_Message, p_Identifier);
    }
}
