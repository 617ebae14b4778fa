/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS: only decoding a CRS from an EPSG code or WKT
 * and finding the transform between two CRSs. The coordinate math is handed on to proj4j.
 */
package org.geotools.referencing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.geotools.referencing.crs.Proj4jCRS;
import org.geotools.referencing.crs.Proj4jWKT;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.geotools.referencing.operation.transform.Proj4jTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.Proj4jException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * CRSs are {@link Proj4jCRS}s with (x or longitude, y or latitude) axis order. EPSG codes are read
 * from proj4j's EPSG registry when it is on the class path, else from the codes known here: those
 * this program offers (Florida state planes and Albers, UTM 17N on several datums, lon/lat on
 * WGS84, NAD83 and its realisations, World Mercator) and every WGS84 and NAD83 UTM zone.
 */
public final class CRS {
    private static final CRSFactory s_Factory = new CRSFactory();
    private static final Map<Integer, String> s_Known = new HashMap<>();

    static {
        String flEastTm = "+proj=tmerc +lat_0=24.33333333333333 +lon_0=-81 +k=0.999941177 +y_0=0 ";
        String flAlbers = "+proj=aea +lat_1=24 +lat_2=31.5 +lat_0=24 +lon_0=-84 +x_0=400000 +y_0=0 +datum=NAD83 +units=m";
        s_Known.put(4326, "+proj=longlat +datum=WGS84");
        s_Known.put(4269, "+proj=longlat +datum=NAD83");
        s_Known.put(4140, "+proj=longlat +datum=NAD83");
        s_Known.put(4152, "+proj=longlat +datum=NAD83");
        s_Known.put(4759, "+proj=longlat +datum=NAD83");
        s_Known.put(4267, "+proj=longlat +ellps=clrk66");
        s_Known.put(4322, "+proj=longlat +ellps=WGS72 +towgs84=0,0,4.5,0,0,0.554,0.2263");
        s_Known.put(2236, flEastTm + "+x_0=200000.0001016002 +datum=NAD83 +units=us-ft");
        s_Known.put(2777, flEastTm + "+x_0=200000 +datum=NAD83 +units=m");
        s_Known.put(2881, flEastTm + "+x_0=200000.0001016002 +datum=NAD83 +units=us-ft");
        s_Known.put(3511, flEastTm + "+x_0=200000 +datum=NAD83 +units=m");
        s_Known.put(3512, flEastTm + "+x_0=200000.0001016002 +datum=NAD83 +units=us-ft");
        s_Known.put(26958, flEastTm + "+x_0=200000 +datum=NAD83 +units=m");
        s_Known.put(26758, flEastTm + "+x_0=152400.3048006096 +ellps=clrk66 +units=us-ft");
        s_Known.put(3086, flAlbers);
        s_Known.put(3513, flAlbers);
        s_Known.put(3395, "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m");
        s_Known.put(32217, "+proj=utm +zone=17 +ellps=WGS72 +towgs84=0,0,4.5,0,0,0.554,0.2263 +units=m");
        s_Known.put(32417, "+proj=utm +zone=17 +ellps=WGS72 +towgs84=0,0,1.9,0,0,0.814,-0.38 +units=m");
        s_Known.put(32667, "+proj=tmerc +lat_0=0 +lon_0=-81 +k=0.9996 +x_0=500000.001016002 +y_0=0 +datum=WGS84 +units=us-ft");
        s_Known.put(26717, "+proj=utm +zone=17 +ellps=clrk66 +units=m");
    }

    private CRS() {
    }

    /** proj4 parameters of a known EPSG code, or null. */
    private static String knownParameters(int p_Code) {
        String params = s_Known.get(p_Code);
        if (params != null) {
            return params;
        }
        if (p_Code > 32600 && p_Code <= 32660) {
            return "+proj=utm +zone=" + (p_Code - 32600) + " +datum=WGS84 +units=m";
        }
        if (p_Code > 32700 && p_Code <= 32760) {
            return "+proj=utm +zone=" + (p_Code - 32700) + " +south +datum=WGS84 +units=m";
        }
        if (p_Code > 26900 && p_Code <= 26923) {
            return "+proj=utm +zone=" + (p_Code - 26900) + " +datum=NAD83 +units=m";
        }
        return null;
    }

    /**
     * The CRS of an authority code such as "EPSG:4326" (a bare number is taken as an EPSG code).
     *
     * @throws NoSuchAuthorityCodeException if the code is not known
     */
    public static CoordinateReferenceSystem decode(String p_Code) throws NoSuchAuthorityCodeException, FactoryException {
        if (p_Code == null) {
            throw new NoSuchAuthorityCodeException("No code given", "EPSG", null);
        }
        String code = p_Code.trim().toUpperCase(Locale.ROOT);
        if (!code.contains(":")) {
            code = "EPSG:" + code;
        }
        String[] parts = code.split(":", 2);
        if (parts[0].equals("EPSG")) {
            int number;
            try {
                number = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                throw new NoSuchAuthorityCodeException("Not an EPSG code: " + p_Code, parts[0], parts[1]);
            }
            String params = knownParameters(number);
            if (params != null) {
                try {
                    return new Proj4jCRS(s_Factory.createFromParameters(code, params + " +no_defs"), code, null);
                } catch (Proj4jException e) {
                    throw new FactoryException("Unable to create CRS " + code, e);
                }
            }
        }
        try {
            return new Proj4jCRS(s_Factory.createFromName(code), code, null);
        } catch (Proj4jException | IllegalStateException e) {
            NoSuchAuthorityCodeException exception = new NoSuchAuthorityCodeException("Unknown CRS code: " + p_Code, parts[0], parts[1]);
            exception.initCause(e);
            throw exception;
        }
    }

    /** Same as {@link #decode(String)}; axes are always (x or longitude, y or latitude). */
    public static CoordinateReferenceSystem decode(String p_Code, boolean p_LongitudeFirst) throws NoSuchAuthorityCodeException, FactoryException {
        return decode(p_Code);
    }

    /**
     * The CRS of a WKT (version 1) text, such as a shapefile's .prj. Its toWKT() gives the text
     * back.
     */
    public static CoordinateReferenceSystem parseWKT(String p_WKT) throws FactoryException {
        if (p_WKT == null || p_WKT.trim().isEmpty()) {
            throw new FactoryException("No WKT given");
        }
        String wkt = p_WKT.trim();
        try {
            String params = Proj4jWKT.toProj4(wkt);
            return new Proj4jCRS(s_Factory.createFromParameters(nameOf(wkt), params), null, wkt);
        } catch (RuntimeException e) {
            throw new FactoryException("Unsupported WKT: " + wkt, e);
        }
    }

    private static String nameOf(String p_WKT) {
        int start = p_WKT.indexOf('"');
        int end = start < 0 ? -1 : p_WKT.indexOf('"', start + 1);
        return end > start ? p_WKT.substring(start + 1, end) : "unnamed";
    }

    /**
     * The proj4j form of any GeoAPI CRS: a {@link Proj4jCRS} as it is, any other through its WKT.
     */
    public static Proj4jCRS toProj4j(CoordinateReferenceSystem p_CRS) throws FactoryException {
        if (p_CRS == null) {
            throw new FactoryException("No CRS given");
        }
        if (p_CRS instanceof Proj4jCRS) {
            return (Proj4jCRS) p_CRS;
        }
        String wkt;
        try {
            wkt = p_CRS.toWKT();
        } catch (UnsupportedOperationException e) {
            throw new FactoryException("CRS has no WKT: " + p_CRS, e);
        }
        return (Proj4jCRS) parseWKT(wkt);
    }

    /**
     * The transform from source to target coordinates; the identity when both CRSs are equal.
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem p_Source, CoordinateReferenceSystem p_Target)
            throws FactoryException {
        if (p_Source != null && p_Source.equals(p_Target)) {
            return new AffineTransform2D(new java.awt.geom.AffineTransform());
        }
        Proj4jCRS source = toProj4j(p_Source);
        Proj4jCRS target = toProj4j(p_Target);
        if (source.equals(target)) {
            return new AffineTransform2D(new java.awt.geom.AffineTransform());
        }
        return new Proj4jTransform(source.getProj4jCRS(), target.getProj4jCRS());
    }

    /** Same as {@link #findMathTransform(CoordinateReferenceSystem, CoordinateReferenceSystem)}. */
    public static MathTransform findMathTransform(CoordinateReferenceSystem p_Source, CoordinateReferenceSystem p_Target,
            boolean p_Lenient) throws FactoryException {
        return findMathTransform(p_Source, p_Target);
    }
}
