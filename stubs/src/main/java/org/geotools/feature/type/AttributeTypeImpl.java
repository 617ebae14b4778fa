/*
 * Stand-in for GeoTools' org.geotools.feature.type.AttributeTypeImpl: only what this project
 * reaches.
 */
package org.geotools.feature.type;

import java.util.Objects;

import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;

public class AttributeTypeImpl implements AttributeType {
    private final Name m_Name;
    private final Class<?> m_Binding;

    /**
     * GeoTools' constructor also takes identified and abstract flags, restrictions, a super type
     * and a description.
     */
    public AttributeTypeImpl(Name p_Name, Class<?> p_Binding) {
        m_Name = Objects.requireNonNull(p_Name, "name");
        m_Binding = Objects.requireNonNull(p_Binding, "binding");
    }

    @Override
    public Name getName() {
        return m_Name;
    }

    @Override
    public Class<?> getBinding() {
        return m_Binding;
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof AttributeTypeImpl && m_Name.equals(((AttributeTypeImpl) p_Other).m_Name)
                && m_Binding.equals(((AttributeTypeImpl) p_Other).m_Binding);
    }

    @Override
    public int hashCode() {
        return m_Name.hashCode() * 31 + m_Binding.hashCode();
    }

    @Override
    public String toString() {
        return m_Name + "<" + m_Binding.getSimpleName() + ">";
    }
}
