/*
 * Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureBuilder: only the members this
 * project calls.
 */
package org.geotools.feature.simple;

import java.util.UUID;

import org.geotools.filter.identity.FeatureIdImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Collects values in attribute order (add) or by name (set) and builds a feature from them.
 */
public class SimpleFeatureBuilder {
    private final SimpleFeatureType m_Type;
    private Object[] m_Values;
    private int m_Next;

    public SimpleFeatureBuilder(SimpleFeatureType p_Type) {
        m_Type = p_Type;
        reset();
    }

    public final void reset() {
        m_Values = new Object[m_Type.getAttributeCount()];
        m_Next = 0;
    }

    /** Sets the next attribute in order. */
    public void add(Object p_Value) {
        if (m_Next >= m_Values.length) {
            throw new ArrayIndexOutOfBoundsException("All " + m_Values.length + " attributes of " + m_Type.getTypeName() + " are set");
        }
        m_Values[m_Next++] = p_Value;
    }

    public void set(String p_Name, Object p_Value) {
        int index = m_Type.indexOf(p_Name);
        if (index < 0) {
            throw new IllegalArgumentException("No attribute " + p_Name + " in " + m_Type.getTypeName());
        }
        m_Values[index] = p_Value;
    }

    /**
     * Builds the feature and resets the builder. A null id gets a new unique one ("fid-" and a
     * random UUID).
     *
     * @throws IllegalArgumentException if a value does not fit its attribute's type (numbers and
     *         numeric text are converted to the attribute's number class, anything to String)
     */
    public SimpleFeature buildFeature(String p_ID) {
        String id = p_ID != null ? p_ID : "fid-" + UUID.randomUUID();
        SimpleFeatureImpl feature = new SimpleFeatureImpl(new Object[m_Values.length], m_Type, new FeatureIdImpl(id));
        for (int i = 0; i < m_Values.length; i++) {
            feature.setAttribute(i, convert(m_Values[i], m_Type.getDescriptor(i).getType().getBinding()));
        }
        reset();
        return feature;
    }

    /** The value as the binding class where a plain conversion exists, else unchanged. */
    private static Object convert(Object p_Value, Class<?> p_Binding) {
        if (p_Value == null || p_Binding.isInstance(p_Value)) {
            return p_Value;
        }
        if (p_Binding == String.class) {
            return p_Value.toString();
        }
        if (Number.class.isAssignableFrom(p_Binding) && (p_Value instanceof Number || p_Value instanceof String)) {
            try {
                java.math.BigDecimal number = new java.math.BigDecimal(p_Value.toString().trim());
                if (p_Binding == Integer.class) {
                    return number.intValue();
                }
                if (p_Binding == Long.class) {
                    return number.longValue();
                }
                if (p_Binding == Double.class) {
                    return number.doubleValue();
                }
                if (p_Binding == Float.class) {
                    return number.floatValue();
                }
                if (p_Binding == Short.class) {
                    return number.shortValue();
                }
                if (p_Binding == java.math.BigDecimal.class) {
                    return number;
                }
                if (p_Binding == java.math.BigInteger.class) {
                    return number.toBigInteger();
                }
            } catch (NumberFormatException e) {
                return p_Value;
            }
        }
        return p_Value;
    }
}
