/*
 * Stand-in for GeoTools' org.opengis.feature.type.AttributeDescriptor: only the members this
 * project calls.
 */
package org.opengis.feature.type;

/**
 * One attribute of a feature type: its name and the type of its values.
 */
public interface AttributeDescriptor {
    Name getName();

    /** Same as getName().getLocalPart(). */
    String getLocalName();

    AttributeType getType();
}
