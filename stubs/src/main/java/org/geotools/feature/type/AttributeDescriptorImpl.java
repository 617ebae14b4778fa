/*
 * Stand-in for GeoTools' org.geotools.feature.type.AttributeDescriptorImpl: only what this project
 * reaches.
 */
package org.geotools.feature.type;

import java.util.Objects;

import org.geotools.feature.NameImpl;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;

public class AttributeDescriptorImpl implements AttributeDescriptor {
    private final Name m_Name;
    private final AttributeType m_Type;

    /**
     * GeoTools' constructor also takes minimum and maximum occurrences, nillability and a default
     * value; this stub takes none of them.
     */
    public AttributeDescriptorImpl(AttributeType p_Type, Name p_Name) {
        m_Type = Objects.requireNonNull(p_Type, "type");
        m_Name = Objects.requireNonNull(p_Name, "name");
    }

    /** An attribute named p_Name whose values are of class p_Binding. */
    public AttributeDescriptorImpl(String p_Name, Class<?> p_Binding) {
        this(new AttributeTypeImpl(new NameImpl(p_Name), p_Binding), new NameImpl(p_Name));
    }

    @Override
    public Name getName() {
        return m_Name;
    }

    @Override
    public String getLocalName() {
        return m_Name.getLocalPart();
    }

    @Override
    public AttributeType getType() {
        return m_Type;
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof AttributeDescriptorImpl && m_Name.equals(((AttributeDescriptorImpl) p_Other).m_Name)
                && m_Type.equals(((AttributeDescriptorImpl) p_Other).m_Type);
    }

    @Override
    public int hashCode() {
        return m_Name.hashCode() * 31 + m_Type.hashCode();
    }

    @Override
    public String toString() {
        return m_Name + ":" + m_Type.getBinding().getSimpleName();
    }
}
