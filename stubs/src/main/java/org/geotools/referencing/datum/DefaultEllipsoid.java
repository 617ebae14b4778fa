/*
 * Stand-in for GeoTools' org.geotools.referencing.datum.DefaultEllipsoid: only the members this
 * project calls.
 */
package org.geotools.referencing.datum;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.measure.Unit;
import javax.measure.quantity.Length;

import org.geotools.referencing.NamedIdentifier;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.datum.Ellipsoid;
import org.opengis.util.GenericName;
import org.opengis.util.InternationalString;

import tec.uom.se.unit.Units;

/**
 * An ellipsoid of revolution with axes in metres.
 */
public class DefaultEllipsoid implements Ellipsoid {
    public static final DefaultEllipsoid WGS84 = createFlattenedSphere("WGS84", 6378137.0, 298.257223563);
    public static final DefaultEllipsoid GRS80 = createFlattenedSphere("GRS80", 6378137.0, 298.257222101);
    public static final DefaultEllipsoid CLARKE_1866 = createEllipsoid("Clarke 1866", 6378206.4, 6356583.8);

    private final String m_Name;
    private final double m_SemiMajor;
    private final double m_SemiMinor;
    private final double m_InverseFlattening;
    private final boolean m_IvfDefinitive;

    private DefaultEllipsoid(String p_Name, double p_SemiMajor, double p_SemiMinor, double p_InverseFlattening, boolean p_IvfDefinitive) {
        m_Name = p_Name;
        m_SemiMajor = p_SemiMajor;
        m_SemiMinor = p_SemiMinor;
        m_InverseFlattening = p_InverseFlattening;
        m_IvfDefinitive = p_IvfDefinitive;
    }

    /**
     * Both factory methods here build ellipsoids in metres, and getAxisUnit always returns metres.
     * GeoTools' factory methods take a length unit argument and keep it.
     */
    public static DefaultEllipsoid createEllipsoid(String p_Name, double p_SemiMajor, double p_SemiMinor) {
        double ivf = p_SemiMajor == p_SemiMinor ? Double.POSITIVE_INFINITY : p_SemiMajor / (p_SemiMajor - p_SemiMinor);
        return new DefaultEllipsoid(p_Name, p_SemiMajor, p_SemiMinor, ivf, false);
    }

    public static DefaultEllipsoid createFlattenedSphere(String p_Name, double p_SemiMajor, double p_InverseFlattening) {
        double semiMinor = Double.isInfinite(p_InverseFlattening) || p_InverseFlattening == 0 ? p_SemiMajor
                : p_SemiMajor * (1 - 1 / p_InverseFlattening);
        return new DefaultEllipsoid(p_Name, p_SemiMajor, semiMinor, p_InverseFlattening, true);
    }

    @Override
    public Unit<Length> getAxisUnit() {
        return Units.METRE;
    }

    @Override
    public double getSemiMajorAxis() {
        return m_SemiMajor;
    }

    @Override
    public double getSemiMinorAxis() {
        return m_SemiMinor;
    }

    @Override
    public double getInverseFlattening() {
        return m_InverseFlattening;
    }

    @Override
    public boolean isIvfDefinitive() {
        return m_IvfDefinitive;
    }

    @Override
    public boolean isSphere() {
        return m_SemiMajor == m_SemiMinor;
    }

    @Override
    public ReferenceIdentifier getName() {
        return new NamedIdentifier(null, m_Name);
    }

    @Override
    public Collection<GenericName> getAlias() {
        return Collections.emptyList();
    }

    @Override
    public Set<ReferenceIdentifier> getIdentifiers() {
        return Collections.emptySet();
    }

    @Override
    public InternationalString getRemarks() {
        return null;
    }

    @Override
    public String toWKT() {
        return "SPHEROID[\"" + m_Name + "\"," + m_SemiMajor + "," + (isSphere() ? 0 : m_InverseFlattening) + "]";
    }

    @Override
    public String toString() {
        return toWKT();
    }
}
