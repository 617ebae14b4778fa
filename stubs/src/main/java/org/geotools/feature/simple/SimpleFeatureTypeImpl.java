/*
 * Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeImpl: only what this project
 * reaches.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.geotools.feature.NameImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The default geometry is the first attribute bound to a JTS geometry class.
 */
public class SimpleFeatureTypeImpl implements SimpleFeatureType {
    private final Name m_Name;
    private final List<AttributeDescriptor> m_Descriptors;
    private final CoordinateReferenceSystem m_CRS;

    /**
     * GeoTools' constructor takes a Name and the default geometry descriptor, whose type gives the
     * CRS; this one takes plain text, picks the geometry attribute itself and keeps the CRS it is
     * given.
     */
    public SimpleFeatureTypeImpl(String p_TypeName, List<AttributeDescriptor> p_Descriptors, CoordinateReferenceSystem p_CRS) {
        m_Name = new NameImpl(Objects.requireNonNull(p_TypeName, "type name"));
        m_Descriptors = Collections.unmodifiableList(new ArrayList<>(p_Descriptors));
        m_CRS = p_CRS;
    }

    @Override
    public Name getName() {
        return m_Name;
    }

    @Override
    public String getTypeName() {
        return m_Name.getLocalPart();
    }

    @Override
    public List<AttributeDescriptor> getAttributeDescriptors() {
        return m_Descriptors;
    }

    @Override
    public int getAttributeCount() {
        return m_Descriptors.size();
    }

    @Override
    public AttributeDescriptor getDescriptor(int p_Index) {
        // An index out of range gives null here, where GeoTools' type throws
        // IndexOutOfBoundsException.
        return p_Index >= 0 && p_Index < m_Descriptors.size() ? m_Descriptors.get(p_Index) : null;
    }

    @Override
    public AttributeDescriptor getDescriptor(String p_Name) {
        int index = indexOf(p_Name);
        return index < 0 ? null : m_Descriptors.get(index);
    }

    @Override
    public int indexOf(String p_Name) {
        for (int i = 0; i < m_Descriptors.size(); i++) {
            if (m_Descriptors.get(i).getLocalName().equals(p_Name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public AttributeDescriptor getGeometryDescriptor() {
        for (AttributeDescriptor descriptor : m_Descriptors) {
            if (Geometry.class.isAssignableFrom(descriptor.getType().getBinding())) {
                return descriptor;
            }
        }
        return null;
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_CRS;
    }

    @Override
    public boolean equals(Object p_Other) {
        if (!(p_Other instanceof SimpleFeatureTypeImpl)) {
            return false;
        }
        SimpleFeatureTypeImpl other = (SimpleFeatureTypeImpl) p_Other;
        return m_Name.equals(other.m_Name) && m_Descriptors.equals(other.m_Descriptors) && Objects.equals(m_CRS, other.m_CRS);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_Name, m_Descriptors);
    }

    @Override
    public String toString() {
        return "SimpleFeatureType " + m_Name + " " + m_Descriptors;
    }
}
