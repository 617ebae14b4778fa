/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType: only the members this
 * project and the stand-ins call.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A flat feature type: an ordered list of attributes, one of which may be the default geometry.
 */
public interface SimpleFeatureType {
    Name getName();

    String getTypeName();

    List<AttributeDescriptor> getAttributeDescriptors();

    int getAttributeCount();

    /** The attribute at an index, or null outside the list. */
    AttributeDescriptor getDescriptor(int p_Index);

    /** The attribute of a name, or null. */
    AttributeDescriptor getDescriptor(String p_Name);

    /** The index of an attribute name, or -1. */
    int indexOf(String p_Name);

    /** The default geometry attribute, or null when the type has none. */
    AttributeDescriptor getGeometryDescriptor();

    /** The CRS of the default geometry, or null when unknown. */
    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
