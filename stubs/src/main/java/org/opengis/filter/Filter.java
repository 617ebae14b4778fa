/*
 * Stand-in for GeoTools' org.opengis.filter.Filter: only what this project and the stand-ins use.
 */
package org.opengis.filter;

/**
 * A test on features.
 */
public interface Filter {
    /** Lets every feature through. */
    Filter INCLUDE = p_Object -> true;
    /** Lets no feature through. */
    Filter EXCLUDE = p_Object -> false;

    boolean evaluate(Object p_Object);
}
