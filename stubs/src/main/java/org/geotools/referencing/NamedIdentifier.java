/*
 * Stand-in for GeoTools' org.geotools.referencing.NamedIdentifier: only what the other stand-ins
 * need to name their referencing objects.
 */
package org.geotools.referencing;

import java.util.Objects;

import org.opengis.metadata.citation.Citation;
import org.opengis.referencing.ReferenceIdentifier;

/**
 * A code with an optional code space, such as "EPSG" and "4326". No authority citation is kept.
 */
public class NamedIdentifier implements ReferenceIdentifier {
    private final String m_CodeSpace;
    private final String m_Code;

    public NamedIdentifier(String p_CodeSpace, String p_Code) {
        m_CodeSpace = p_CodeSpace;
        m_Code = Objects.requireNonNull(p_Code, "code");
    }

    @Override
    public String getCode() {
        return m_Code;
    }

    @Override
    public Citation getAuthority() {
        return null;
    }

    @Override
    public String getCodeSpace() {
        return m_CodeSpace;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public boolean equals(Object p_Other) {
        if (!(p_Other instanceof NamedIdentifier)) {
            return false;
        }
        NamedIdentifier other = (NamedIdentifier) p_Other;
        return Objects.equals(m_CodeSpace, other.m_CodeSpace) && m_Code.equals(other.m_Code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_CodeSpace, m_Code);
    }

    @Override
    public String toString() {
        return m_CodeSpace == null ? m_Code : m_CodeSpace + ":" + m_Code;
    }
}
