/*
 * Stand-in for GeoTools' org.geotools.parameter.Parameter: only what this project reaches (a named
 * parameter value of a projection, set through ParameterValueGroup.parameter(name).setValue).
 */
package org.geotools.parameter;

import java.net.URI;

import javax.measure.Unit;

import org.opengis.parameter.InvalidParameterValueException;
import org.opengis.parameter.ParameterDescriptor;
import org.opengis.parameter.ParameterValue;

/**
 * Values are held as given, without units: the unit arguments are not used for conversion.
 */
public class Parameter<T> implements ParameterValue<T> {
    /**
     * Holds a named value with no descriptor, so setters here check nothing but NaN doubles and
     * unit arguments are ignored, whereas GeoTools checks type and range against the descriptor
     * and converts units.
     */
    private final String m_Name;
    private Object m_Value;

    public Parameter(String p_Name, Object p_Value) {
        m_Name = p_Name;
        m_Value = p_Value;
    }

    public String getName() {
        return m_Name;
    }

    /** Not kept: parameters here are known by name only. */
    @Override
    public ParameterDescriptor<T> getDescriptor() {
        return null;
    }

    @Override
    public Unit<?> getUnit() {
        return null;
    }

    private Number number() {
        if (!(m_Value instanceof Number)) {
            // A value of the wrong type throws IllegalStateException here; GeoAPI specifies
            // InvalidParameterTypeException for that case and IllegalStateException only for a
            // missing value.
            throw new IllegalStateException("Parameter " + m_Name + " holds no number: " + m_Value);
        }
        return (Number) m_Value;
    }

    @Override
    public double doubleValue(Unit<?> p_Unit) {
        return doubleValue();
    }

    @Override
    public double doubleValue() {
        return number().doubleValue();
    }

    @Override
    public int intValue() {
        return number().intValue();
    }

    @Override
    public boolean booleanValue() {
        if (!(m_Value instanceof Boolean)) {
            throw new IllegalStateException("Parameter " + m_Name + " holds no boolean: " + m_Value);
        }
        return (Boolean) m_Value;
    }

    @Override
    public String stringValue() {
        if (!(m_Value instanceof CharSequence)) {
            throw new IllegalStateException("Parameter " + m_Name + " holds no string: " + m_Value);
        }
        return m_Value.toString();
    }

    @Override
    public double[] doubleValueList(Unit<?> p_Unit) {
        return doubleValueList();
    }

    @Override
    public double[] doubleValueList() {
        if (!(m_Value instanceof double[])) {
            throw new IllegalStateException("Parameter " + m_Name + " holds no double list: " + m_Value);
        }
        return ((double[]) m_Value).clone();
    }

    @Override
    public int[] intValueList() {
        if (!(m_Value instanceof int[])) {
            throw new IllegalStateException("Parameter " + m_Name + " holds no int list: " + m_Value);
        }
        return ((int[]) m_Value).clone();
    }

    @Override
    public URI valueFile() {
        if (!(m_Value instanceof URI)) {
            throw new IllegalStateException("Parameter " + m_Name + " holds no file: " + m_Value);
        }
        return (URI) m_Value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue() {
        return (T) m_Value;
    }

    @Override
    public void setValue(double[] p_Values, Unit<?> p_Unit) {
        m_Value = p_Values.clone();
    }

    @Override
    public void setValue(double p_Value, Unit<?> p_Unit) {
        setValue(p_Value);
    }

    @Override
    public void setValue(double p_Value) {
        if (Double.isNaN(p_Value)) {
            throw new InvalidParameterValueException("NaN for parameter " + m_Name, m_Name, p_Value);
        }
        m_Value = p_Value;
    }

    @Override
    public void setValue(int p_Value) {
        m_Value = p_Value;
    }

    @Override
    public void setValue(boolean p_Value) {
        m_Value = p_Value;
    }

    @Override
    public void setValue(Object p_Value) {
        m_Value = p_Value;
    }

    @Override
    public Parameter<T> clone() {
        return new Parameter<>(m_Name, m_Value instanceof double[] ? ((double[]) m_Value).clone() : m_Value);
    }

    @Override
    public String toString() {
        return m_Name + "=" + m_Value;
    }
}
