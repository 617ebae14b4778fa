/*
 * Holds a native CRS together with the lat/lon CRS from the factory, and builds the transformers
 * for both directions once in the constructor so every later call reuses them. Single coordinates
 * go through wrappers that turn a TransformException into an IllegalArgumentException. Geometries
 * pass the checked TransformException on to the caller.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.TransformException;

/**
 * Transforms between a native CRS and WGS84 longitude/latitude (x = longitude, y = latitude).
 * A transform that fails throws IllegalArgumentException.
 */
public class CRSTransformer {

    private final CerpCRS m_NativeCRS;
    private final CerpCRS m_LatLonCRS;
    private final CoordinateTransformer m_LatLonToNative;
    private final CoordinateTransformer m_NativeToLatLon;

    public CRSTransformer(CerpCRS p_NativeCRS) {
        // A null CRS fails here with a NullPointerException, before any transformer is built.
        m_NativeCRS = Preconditions.checkNotNull(p_NativeCRS, "argument cannot be null.");
        m_LatLonCRS = CerpCRSFactory.getLatLonCerpCRS();
        // Both transformers are built up front; if either can't be made, the FactoryException
        // becomes an IllegalArgumentException and no instance is created.
        try {
            m_LatLonToNative = new CoordinateTransformer(m_LatLonCRS, m_NativeCRS);
            m_NativeToLatLon = new CoordinateTransformer(m_NativeCRS, m_LatLonCRS);
        } catch (FactoryException e) {
            throw new IllegalArgumentException("Unable to transform between " + p_NativeCRS + " and lat/lon", e);
        }
    }

    public CerpCRS getNativeCerpCRS() {
        return m_NativeCRS;
    }

    public CerpCRS getLatLonCerpCRS() {
        return m_LatLonCRS;
    }

    public boolean isNativeLatLon() {
        return m_NativeCRS.isLatLong();
    }

    public CoordinateTransformer getLatLonToNative() {
        return m_LatLonToNative;
    }

    public CoordinateTransformer getNativeToLatLon() {
        return m_NativeToLatLon;
    }

    /**
     * Unlike the Geometry overload, failure here is unchecked, so callers that sample many points
     * need no try block.
     */
    public Coordinate latLonToNative(Coordinate p_LatLon) {
        try {
            return m_LatLonToNative.transform(p_LatLon);
        } catch (TransformException e) {
            throw new IllegalArgumentException("Unable to transform " + p_LatLon + " to native", e);
        }
    }

    /**
     * The checked TransformException is passed on as is, so callers must handle it.
     */
    public Geometry latLonToNative(Geometry p_LatLon) throws TransformException {
        return m_LatLonToNative.transform(p_LatLon);
    }

    public Coordinate nativeToLatLonCoordinate(Coordinate p_Native) {
        try {
            return m_NativeToLatLon.transform(p_Native);
        } catch (TransformException e) {
            throw new IllegalArgumentException("Unable to transform " + p_Native + " to lat/lon", e);
        }
    }

    public Geometry nativeToLatLon(Geometry p_Native) throws TransformException {
        return m_NativeToLatLon.transform(p_Native);
    }

    @Override
    public String toString() {
        // Only the native CRS is printed, since the lat/lon side comes from the factory rather
        // than from the caller.
        return MoreObjects.toStringHelper(this).add("native", m_NativeCRS).toString();
    }
}
