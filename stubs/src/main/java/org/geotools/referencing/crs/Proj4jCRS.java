/*
 * Part of the stand-in for GeoTools' referencing module (not a GeoTools type): the one
 * CoordinateReferenceSystem implementation of the stand-ins, a GeoAPI SingleCRS backed by a proj4j
 * CRS, which does the coordinate math.
 */
package org.geotools.referencing.crs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.geotools.referencing.NamedIdentifier;
import org.opengis.metadata.extent.Extent;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.datum.Datum;
import org.opengis.util.GenericName;
import org.opengis.util.InternationalString;

/**
 * A two-dimensional CRS (geographic lon/lat in degrees, or projected) held as proj4j parameters.
 * Its WKT is the text it was parsed from, or one written from the parameters. Two of them are equal
 * when their proj4 parameters are, whatever their names.
 */
public class Proj4jCRS implements SingleCRS {
    private final org.locationtech.proj4j.CoordinateReferenceSystem m_CRS;
    private final String m_Code;
    private String m_WKT;

    /**
     * @param p_CRS the proj4j CRS
     * @param p_Code the authority code, such as "EPSG:4326", or null
     * @param p_WKT the WKT it came from, or null to write one from the parameters when asked
     */
    public Proj4jCRS(org.locationtech.proj4j.CoordinateReferenceSystem p_CRS, String p_Code, String p_WKT) {
        m_CRS = java.util.Objects.requireNonNull(p_CRS, "proj4j CRS");
        m_Code = p_Code;
        m_WKT = p_WKT;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4jCRS() {
        return m_CRS;
    }

    /** The authority code this CRS was decoded from, or null. */
    public String getCode() {
        return m_Code;
    }

    /** True for a longitude/latitude CRS. */
    public boolean isGeographic() {
        return Boolean.TRUE.equals(m_CRS.isGeographic());
    }

    @Override
    public ReferenceIdentifier getName() {
        return new NamedIdentifier(null, m_CRS.getName() == null ? "unnamed" : m_CRS.getName());
    }

    @Override
    public Collection<GenericName> getAlias() {
        return Collections.emptyList();
    }

    @Override
    public Set<ReferenceIdentifier> getIdentifiers() {
        if (m_Code == null || !m_Code.contains(":")) {
            return Collections.emptySet();
        }
        String[] parts = m_Code.split(":", 2);
        return Collections.singleton(new NamedIdentifier(parts[0], parts[1]));
    }

    @Override
    public InternationalString getRemarks() {
        return null;
    }

    @Override
    public synchronized String toWKT() {
        if (m_WKT == null) {
            m_WKT = Proj4jWKT.format(m_CRS);
        }
        return m_WKT;
    }

    @Override
    public Extent getDomainOfValidity() {
        return null;
    }

    @Override
    public InternationalString getScope() {
        return null;
    }

    /** Not kept: the axes are always (x or longitude, y or latitude). */
    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    /** Not kept: the datum is part of the proj4j parameters. */
    @Override
    public Datum getDatum() {
        return null;
    }

    private Set<String> parameterSet() {
        Set<String> set = new TreeSet<>(Arrays.asList(m_CRS.getParameters()));
        set.remove("+no_defs");
        set.remove("no_defs");
        return set;
    }

    @Override
    public boolean equals(Object p_Other) {
        if (this == p_Other) {
            return true;
        }
        if (!(p_Other instanceof Proj4jCRS)) {
            return false;
        }
        return parameterSet().equals(((Proj4jCRS) p_Other).parameterSet());
    }

    @Override
    public int hashCode() {
        return parameterSet().hashCode();
    }

    @Override
    public String toString() {
        return (m_Code != null ? m_Code : m_CRS.getName()) + " (" + m_CRS.getParameterString() + ")";
    }
}
