/*
 * Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureImpl: only what this project
 * reaches.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.geotools.filter.identity.FeatureIdImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.filter.identity.FeatureId;

/**
 * Values are held in attribute order. Two features are equal when their ids, types and values are.
 */
public class SimpleFeatureImpl implements SimpleFeature {
    private final FeatureId m_ID;
    private final SimpleFeatureType m_Type;
    private final Object[] m_Values;

    public SimpleFeatureImpl(Object[] p_Values, SimpleFeatureType p_Type, FeatureId p_ID) {
        m_Type = Objects.requireNonNull(p_Type, "feature type");
        m_ID = Objects.requireNonNull(p_ID, "feature id");
        if (p_Values.length != p_Type.getAttributeCount()) {
            throw new IllegalArgumentException("Expected " + p_Type.getAttributeCount() + " values, got " + p_Values.length);
        }
        // GeoTools' SimpleFeatureImpl keeps the given array itself, so later writes to it show in
        // the feature; this stub stores a copy, so the caller's array stays detached.
        m_Values = p_Values.clone();
    }

    /**
     * GeoTools' list constructor takes a FeatureId; this one takes the id text and wraps it in a
     * FeatureIdImpl.
     */
    public SimpleFeatureImpl(List<Object> p_Values, SimpleFeatureType p_Type, String p_ID) {
        this(p_Values.toArray(), p_Type, new FeatureIdImpl(p_ID));
    }

    @Override
    public String getID() {
        return m_ID.getID();
    }

    @Override
    public FeatureId getIdentifier() {
        return m_ID;
    }

    @Override
    public SimpleFeatureType getFeatureType() {
        return m_Type;
    }

    @Override
    public SimpleFeatureType getType() {
        return m_Type;
    }

    @Override
    public Object getAttribute(String p_Name) {
        int index = m_Type.indexOf(p_Name);
        return index < 0 ? null : m_Values[index];
    }

    @Override
    public Object getAttribute(Name p_Name) {
        return getAttribute(p_Name.getLocalPart());
    }

    @Override
    public Object getAttribute(int p_Index) {
        return m_Values[p_Index];
    }

    @Override
    public List<Object> getAttributes() {
        return new ArrayList<>(Arrays.asList(m_Values));
    }

    @Override
    public int getAttributeCount() {
        return m_Values.length;
    }

    @Override
    public void setAttribute(String p_Name, Object p_Value) {
        int index = m_Type.indexOf(p_Name);
        if (index < 0) {
            throw new IllegalArgumentException("No attribute " + p_Name + " in " + m_Type.getTypeName());
        }
        setAttribute(index, p_Value);
    }

    @Override
    public void setAttribute(int p_Index, Object p_Value) {
        Class<?> binding = m_Type.getDescriptor(p_Index).getType().getBinding();
        // Any JTS geometry fits a geometry attribute: writers convert it (a Polygon into a
        // MultiPolygon column, say).
        boolean geometry = org.locationtech.jts.geom.Geometry.class.isAssignableFrom(binding)
                && p_Value instanceof org.locationtech.jts.geom.Geometry;
        // GeoTools converts the value to the attribute's binding before storing it; this stub
        // converts nothing and throws for a value of another class. A JTS geometry in a geometry
        // column is the one exception.
        if (p_Value != null && !geometry && !binding.isInstance(p_Value)) {
            throw new IllegalArgumentException(m_Type.getDescriptor(p_Index).getLocalName() + " takes " + binding.getSimpleName()
                    + ", not " + p_Value.getClass().getSimpleName());
        }
        m_Values[p_Index] = p_Value;
    }

    @Override
    public Object getDefaultGeometry() {
        AttributeDescriptor geometry = m_Type.getGeometryDescriptor();
        return geometry == null ? null : getAttribute(geometry.getLocalName());
    }

    @Override
    public void setDefaultGeometry(Object p_Geometry) {
        AttributeDescriptor geometry = m_Type.getGeometryDescriptor();
        if (geometry == null) {
            throw new IllegalStateException(m_Type.getTypeName() + " has no geometry attribute");
        }
        setAttribute(geometry.getLocalName(), p_Geometry);
    }

    @Override
    public boolean equals(Object p_Other) {
        if (!(p_Other instanceof SimpleFeatureImpl)) {
            return false;
        }
        SimpleFeatureImpl other = (SimpleFeatureImpl) p_Other;
        return m_ID.equals(other.m_ID) && m_Type.equals(other.m_Type) && Arrays.equals(m_Values, other.m_Values);
    }

    @Override
    public int hashCode() {
        return m_ID.hashCode();
    }

    @Override
    public String toString() {
        return "SimpleFeature " + m_ID + " " + Arrays.toString(m_Values);
    }
}
