/*
 * Stand-in for GeoTools' org.geotools.feature.NameImpl: only what this project reaches.
 */
package org.geotools.feature;

import java.util.Objects;

import org.opengis.feature.type.Name;

/**
 * A name without namespace; equal to any Name with the same local part.
 */
public class NameImpl implements Name {
    private final String m_LocalPart;

    public NameImpl(String p_LocalPart) {
        m_LocalPart = Objects.requireNonNull(p_LocalPart, "name");
    }

    @Override
    public String getLocalPart() {
        return m_LocalPart;
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof Name && m_LocalPart.equals(((Name) p_Other).getLocalPart());
    }

    @Override
    public int hashCode() {
        return m_LocalPart.hashCode();
    }

    @Override
    public String toString() {
        return m_LocalPart;
    }
}
