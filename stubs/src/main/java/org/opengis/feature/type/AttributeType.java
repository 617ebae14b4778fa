/*
 * Stand-in for GeoTools' org.opengis.feature.type.AttributeType: only the members this project
 * calls.
 */
package org.opengis.feature.type;

/**
 * The type of an attribute's values.
 */
public interface AttributeType {
    Name getName();

    /** The Java class of the values, such as String.class or a JTS geometry class. */
    Class<?> getBinding();
}
