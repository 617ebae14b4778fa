package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.SingleCRS;

/**
 * A coordinate reference system of the project: a 2D GeoTools CRS (x or longitude first), and the
 * WKT it was read from when there was one. Two CerpCRSs are equal when their CRSs are.
 */
public class CerpCRS {

    private final SingleCRS m_CRS;
    private final Optional<String> m_WKT;

    /**
     * @param p_CRS the CRS
     * @param p_WKT the WKT the CRS came from; empty when none is needed (the CRS gives its own)
     */
    public CerpCRS(SingleCRS p_CRS, Optional<String> p_WKT) {
        m_CRS = p_CRS;
        m_WKT = Preconditions.checkNotNull(p_WKT, "argument cannot be null.");
    }

    public SingleCRS getGeotoolsCRS() {
        return m_CRS;
    }

    /** The WKT read, else the CRS's own (empty when it has none). */
    public Optional<String> getWKT() {
        if (m_WKT.isPresent() || m_CRS == null) {
            return m_WKT;
        }
        try {
            return Optional.ofNullable(m_CRS.toWKT());
        } catch (UnsupportedOperationException e) {
            return Optional.empty();
        }
    }

    /** True for a geographic (longitude/latitude) CRS. */
    public boolean isLatLong() {
        if (m_CRS instanceof GeographicCRS) {
            return true;
        }
        Optional<String> wkt = getWKT();
        return wkt.isPresent() && wkt.get().trim().toUpperCase().startsWith("GEOGCS");
    }

    @Override
    public boolean equals(Object p_Other) {
        if (this == p_Other) {
            return true;
        }
        if (!(p_Other instanceof CerpCRS)) {
            return false;
        }
        CerpCRS other = (CerpCRS) p_Other;
        return m_CRS == null ? other.m_CRS == null : m_CRS.equals(other.m_CRS);
    }

    @Override
    public int hashCode() {
        return m_CRS == null ? 0 : m_CRS.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("crs", m_CRS == null ? null : m_CRS.getName()).toString();
    }
}
