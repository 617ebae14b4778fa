/*
 * Stand-in for GeoTools' org.opengis.feature.type.Name: only the members this project calls.
 */
package org.opengis.feature.type;

/**
 * The name of a feature type or attribute.
 */
public interface Name {
    /** The name without any namespace. */
    String getLocalPart();
}
