/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature: only the members this project
 * and the stand-ins call.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.Name;
import org.opengis.filter.identity.FeatureId;

/**
 * A feature whose attribute values are reached by index or name, in the order of its type.
 */
public interface SimpleFeature {
    String getID();

    FeatureId getIdentifier();

    SimpleFeatureType getFeatureType();

    /** Same as getFeatureType(). */
    SimpleFeatureType getType();

    /** The value of an attribute, or null when the type has no attribute of that name. */
    Object getAttribute(String p_Name);

    Object getAttribute(Name p_Name);

    /** @throws IndexOutOfBoundsException outside the attribute list */
    Object getAttribute(int p_Index);

    /** A copy of all values, in attribute order. */
    List<Object> getAttributes();

    int getAttributeCount();

    void setAttribute(String p_Name, Object p_Value);

    void setAttribute(int p_Index, Object p_Value);

    /** The value of the default geometry attribute (a JTS geometry), or null. */
    Object getDefaultGeometry();

    void setDefaultGeometry(Object p_Geometry);
}
