/*
 * Stand-in for GeoTools' org.geotools.parameter.ParameterGroup: only what this project reaches (the
 * parameters of one projection method, by name).
 */
package org.geotools.parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterDescriptorGroup;
import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValue;
import org.opengis.parameter.ParameterValueGroup;

/**
 * The parameters of an operation method, with their default values. Names are matched without
 * regard to case; a name the method does not have throws ParameterNotFoundException.
 */
public class ParameterGroup implements ParameterValueGroup {
    private final String m_Method;
    private final Map<String, Parameter<?>> m_Parameters = new LinkedHashMap<>();

    public ParameterGroup(String p_Method, Map<String, ?> p_Defaults) {
        m_Method = p_Method;
        for (Map.Entry<String, ?> entry : p_Defaults.entrySet()) {
            m_Parameters.put(entry.getKey().toLowerCase(Locale.ROOT), new Parameter<>(entry.getKey(), entry.getValue()));
        }
    }

    /** The operation method name, such as "Transverse_Mercator". */
    public String getMethod() {
        return m_Method;
    }

    /** Not kept: parameters here are known by name only. */
    @Override
    public ParameterDescriptorGroup getDescriptor() {
        return null;
    }

    @Override
    public List<GeneralParameterValue> values() {
        return new ArrayList<>(m_Parameters.values());
    }

    @Override
    public ParameterValue<?> parameter(String p_Name) {
        Parameter<?> parameter = m_Parameters.get(p_Name.toLowerCase(Locale.ROOT));
        if (parameter == null) {
            throw new ParameterNotFoundException("No parameter " + p_Name + " in " + m_Method, p_Name);
        }
        return parameter;
    }

    /** This group has no sub-groups. */
    @Override
    public List<ParameterValueGroup> groups(String p_Name) {
        throw new ParameterNotFoundException("No group " + p_Name + " in " + m_Method, p_Name);
    }

    /** This group has no sub-groups. */
    @Override
    public ParameterValueGroup addGroup(String p_Name) {
        throw new ParameterNotFoundException("No group " + p_Name + " in " + m_Method, p_Name);
    }

    /** Parameter values as numbers by lower-case name; values that are not numbers are left out. */
    public Map<String, Double> numbers() {
        Map<String, Double> numbers = new LinkedHashMap<>();
        for (Map.Entry<String, Parameter<?>> entry : m_Parameters.entrySet()) {
            Object value = entry.getValue().getValue();
            if (value instanceof Number) {
                numbers.put(entry.getKey(), ((Number) value).doubleValue());
            }
        }
        return numbers;
    }

    @Override
    public ParameterGroup clone() {
        ParameterGroup copy = new ParameterGroup(m_Method, new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Parameter<?>> entry : m_Parameters.entrySet()) {
            copy.m_Parameters.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        return m_Method + m_Parameters.values();
    }
}
