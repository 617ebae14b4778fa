/*
 * Builds CerpCRSs in three ways: by decoding an authority code, by parsing WKT, or from a NetCDF
 * data variable. For a variable, getCerpCRS finds the x coordinate, falling back to a mesh
 * variable, and derives a metres-per-unit factor from its units. It then uses a WKT attribute of
 * the grid_mapping variable if there is one; otherwise it builds WKT from the CF parameters
 * through toWKT and geogcs. Every result passes through single, which rejects anything that is not
 * a SingleCRS. hasCerpCRS runs the same lookup and turns any failure into false.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.SingleCRS;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Makes CerpCRSs from authority codes ("EPSG:4326"), from WKT, and from the CF grid mapping of a
 * NetCDF data variable. The CRSs are GeoTools CRSs with x (longitude) first.
 */
public final class CerpCRSFactory {

    public static final String LAT_LON_CODE = "EPSG:4326";

    /**
     * Used by geogcs when a grid mapping gives neither earth_radius nor semi_major_axis.
     */
    private static final String WGS84_GEOGCS = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
        + "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
        + "UNIT[\"Degree\",0.0174532925199433]]";

    private CerpCRSFactory() {
    }

    /**
     * CRS.decode and CRS.parseWKT return a general CoordinateReferenceSystem; a compound CRS is
     * rejected here with a FactoryException.
     */
    private static SingleCRS single(CoordinateReferenceSystem p_CRS) throws FactoryException {
        if (!(p_CRS instanceof SingleCRS)) {
            throw new FactoryException("Not a single (2D) CRS: " + p_CRS);
        }
        return (SingleCRS) p_CRS;
    }

    /** The CRS of an authority code, such as "EPSG:4326" or "EPSG:32617". */
    public static CerpCRS getCerpCRS(String p_Code) throws NoSuchAuthorityCodeException, FactoryException {
        Preconditions.checkNotNull(p_Code, "argument cannot be null.");
        // The true argument forces longitude-first axis order, so EPSG:4326 gives x = longitude
        // even though its authority order is latitude first; no WKT is kept, so getWKT falls back
        // to the CRS's own.
        return new CerpCRS(single(CRS.decode(p_Code.trim(), true)), Optional.empty());
    }

    /** WGS84 longitude/latitude in degrees (EPSG:4326, longitude first). */
    public static CerpCRS getLatLonCerpCRS() {
        // The checked exception becomes an IllegalStateException, so callers need no try block and
        // a missing EPSG code surfaces as an unchecked error.
        try {
            return getCerpCRS(LAT_LON_CODE);
        } catch (org.opengis.util.FactoryException e) {
            throw new IllegalStateException("WGS84 lon/lat is not available", e);
        }
    }

    /** The CRS of a WKT text (for example a shapefile's .prj). */
    public static CerpCRS getCerpCRSFromWKT(String p_WKT) throws FactoryException {
        Preconditions.checkNotNull(p_WKT, "argument cannot be null.");
        // The trimmed text is both parsed and kept, so getWKT later returns it as read, minus
        // surrounding whitespace.
        String wkt = p_WKT.trim();
        return new CerpCRS(single(CRS.parseWKT(wkt)), Optional.of(wkt));
    }

    /**
     * The CRS of a NetCDF data variable: from the WKT ("crs_wkt", "spatial_ref") or the CF
     * parameters of its grid_mapping variable; with no grid mapping, lon/lat coordinates give
     * WGS84 lon/lat. Projected coordinates in km give a CRS in km.
     */
    public static CerpCRS getCerpCRS(NetcdfFile p_File, String p_DataVarName) throws FactoryException {
        Preconditions.checkNotNull(p_File, "argument cannot be null.");
        Variable dataVar = p_File.findVariable(p_DataVarName);
        if (dataVar == null) {
            throw new FactoryException("No variable " + p_DataVarName + " in " + p_File.getLocation());
        }
        Variable xVar = NetcdfVarReader.getXVariable(p_File, p_DataVarName);
        if (xVar == null) {
            // A variable on a mesh: the locations' coordinates belong to its connections variable.
            Attribute mesh = dataVar.findAttribute("connections");
            // A missing or non-string connections attribute falls back to the literal name
            // connections. The lookup is skipped when no such variable exists, which leaves xVar
            // null.
            String meshName = mesh != null && mesh.isString() ? mesh.getStringValue().trim() : "connections";
            if (p_File.findVariable(meshName) != null) {
                xVar = NetcdfVarReader.getXVariable(p_File, meshName);
            }
        }
        // Missing units give the empty string, which counts as metres below and never matches
        // degree, so such a variable needs a grid mapping.
        String xUnits = xVar == null || xVar.getUnitsString() == null ? "" : xVar.getUnitsString().trim().toLowerCase();
        // Only the x units decide the scale: "km", or anything starting with "kilomet" (kilometer,
        // kilometres), gives 1000 metres per unit; every other unit gives 1.
        double toMeter = xUnits.equals("km") || xUnits.startsWith("kilomet") ? 1000 : 1;

        Attribute gridMapping = dataVar.findAttribute("grid_mapping");
        // A non-string grid_mapping attribute, or a name with no matching variable, is handled as
        // no grid mapping at all.
        Variable mappingVar = gridMapping == null || !gridMapping.isString() ? null
            : p_File.findVariable(gridMapping.getStringValue().trim());
        if (mappingVar == null) {
            // Without a grid mapping, only x units starting with "degree" (degrees_east, degree_E)
            // are accepted, and they are read as WGS84 lon/lat.
            if (xUnits.startsWith("degree")) {
                return getLatLonCerpCRS();
            }
            throw new FactoryException("Variable " + p_DataVarName + " has no grid mapping and no lon/lat coordinates");
        }
        // A WKT attribute takes priority over the CF parameters: crs_wkt is tried before
        // spatial_ref, and an empty value is skipped.
        for (String wktName : new String[] {"crs_wkt", "spatial_ref"}) {
            Attribute wkt = mappingVar.findAttribute(wktName);
            if (wkt != null && wkt.isString() && !Strings.isNullOrEmpty(wkt.getStringValue())) {
                return getCerpCRSFromWKT(wkt.getStringValue());
            }
        }
        // toMeter affects only WKT built from parameters; WKT read from an attribute keeps its own
        // unit.
        return getCerpCRSFromWKT(toWKT(mappingVar, toMeter));
    }

    /** True when a CRS can be made for the data variable. */
    public static boolean hasCerpCRS(NetcdfFile p_File, String p_DataVarName) {
        // RuntimeException is caught too, so a null file (NullPointerException from checkNotNull)
        // or an unchecked NetCDF error also yields false.
        try {
            getCerpCRS(p_File, p_DataVarName);
            return true;
        } catch (FactoryException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns null when the attribute is absent, is text, or has no element at p_Index; index 1 of
     * standard_parallel uses this to tell one-parallel mappings from two-parallel ones.
     */
    private static Double number(Variable p_Var, String p_Name, int p_Index) {
        Attribute attribute = p_Var.findAttribute(p_Name);
        if (attribute == null || attribute.isString() || attribute.getLength() <= p_Index) {
            return null;
        }
        return attribute.getNumericValue(p_Index).doubleValue();
    }

    /**
     * Leaves absent parameters out of the WKT instead of writing them as null.
     */
    private static void put(Map<String, Double> p_Params, String p_Name, Double p_Value) {
        if (p_Value != null) {
            p_Params.put(p_Name, p_Value);
        }
    }

    /** The geographic CRS of a CF grid mapping's ellipsoid (WGS84 without one). */
    private static String geogcs(Variable p_Mapping) {
        Double radius = number(p_Mapping, "earth_radius", 0);
        Double semiMajor = number(p_Mapping, "semi_major_axis", 0);
        Double semiMinor = number(p_Mapping, "semi_minor_axis", 0);
        Double inverseFlattening = number(p_Mapping, "inverse_flattening", 0);
        double a;
        double rf;
        // earth_radius takes priority and gives a sphere (inverse flattening 0). Otherwise
        // semi_major_axis with semi_minor_axis gives rf = a / (a - b): a = 6378137 and b =
        // 6356752.314 give about 298.257. Equal axes, or no minor axis and no inverse_flattening,
        // give 0.
        if (radius != null) {
            a = radius;
            rf = 0;
        } else if (semiMajor != null) {
            a = semiMajor;
            if (semiMinor != null) {
                rf = semiMinor.equals(semiMajor) ? 0 : semiMajor / (semiMajor - semiMinor);
            } else {
                rf = inverseFlattening == null ? 0 : inverseFlattening;
            }
        } else {
            return WGS84_GEOGCS;
        }
        // The datum and spheroid are named "unnamed"; %s writes the doubles in Java's default
        // form, for example 6371000.0 and 0.0.
        return String.format("GEOGCS[\"unnamed\",DATUM[\"unnamed\",SPHEROID[\"unnamed\",%s,%s]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]", a, rf);
    }

    /** WKT for a CF grid mapping variable; false easting/northing are in the axis units. */
    static String toWKT(Variable p_Mapping, double p_ToMeter) throws FactoryException {
        Attribute nameAttribute = p_Mapping.findAttribute("grid_mapping_name");
        // A missing or non-string grid_mapping_name becomes the empty string, which reaches the
        // default case and is rejected as unsupported.
        String name = nameAttribute == null || !nameAttribute.isString() ? ""
            : nameAttribute.getStringValue().trim().toLowerCase();
        String geogcs = geogcs(p_Mapping);
        // latitude_longitude has no projection, so the bare GEOGCS is returned and p_ToMeter is
        // ignored.
        if (name.equals("latitude_longitude")) {
            return geogcs;
        }
        Double lat0 = number(p_Mapping, "latitude_of_projection_origin", 0);
        Double sp1 = number(p_Mapping, "standard_parallel", 0);
        Double sp2 = number(p_Mapping, "standard_parallel", 1);
        Double lonOrigin = number(p_Mapping, "longitude_of_projection_origin", 0);
        Double lonCentral = number(p_Mapping, "longitude_of_central_meridian", 0);
        Double scaleOrigin = number(p_Mapping, "scale_factor_at_projection_origin", 0);
        // Insertion order is kept, so the PARAMETER entries appear in the order each case puts
        // them, with false easting and northing last.
        Map<String, Double> params = new LinkedHashMap<>();
        String method;
        switch (name) {
            case "transverse_mercator":
                method = "Transverse_Mercator";
                put(params, "latitude_of_origin", lat0);
                put(params, "central_meridian", lonCentral);
                put(params, "scale_factor", number(p_Mapping, "scale_factor_at_central_meridian", 0));
                break;
            case "lambert_conformal_conic":
                method = "Lambert_Conformal_Conic_2SP";
                put(params, "standard_parallel_1", sp1);
                // With a single standard_parallel value the same latitude is used for both;
                // standard_parallel = 33 gives standard_parallel_1 = standard_parallel_2 = 33.
                put(params, "standard_parallel_2", sp2 != null ? sp2 : sp1);
                put(params, "latitude_of_origin", lat0);
                put(params, "central_meridian", lonCentral);
                break;
            case "albers_conical_equal_area":
                method = "Albers_Conic_Equal_Area";
                put(params, "standard_parallel_1", sp1);
                put(params, "standard_parallel_2", sp2 != null ? sp2 : sp1);
                put(params, "latitude_of_center", lat0);
                put(params, "longitude_of_center", lonCentral);
                break;
            case "mercator":
                // Mercator_2SP is chosen when standard_parallel exists, else Mercator_1SP;
                // scale_factor is written only if scale_factor_at_projection_origin exists.
                method = sp1 != null ? "Mercator_2SP" : "Mercator_1SP";
                put(params, "standard_parallel_1", sp1);
                put(params, "central_meridian", lonOrigin);
                put(params, "scale_factor", scaleOrigin);
                break;
            case "polar_stereographic":
                method = "Polar_Stereographic";
                Double vertical = number(p_Mapping, "straight_vertical_longitude_from_pole", 0);
                // The origin latitude prefers standard_parallel over
                // latitude_of_projection_origin, and the meridian prefers
                // straight_vertical_longitude_from_pole over longitude_of_projection_origin.
                put(params, "latitude_of_origin", sp1 != null ? sp1 : lat0);
                put(params, "central_meridian", vertical != null ? vertical : lonOrigin);
                put(params, "scale_factor", scaleOrigin);
                break;
            case "stereographic":
                method = "Stereographic";
                put(params, "latitude_of_origin", lat0);
                put(params, "central_meridian", lonOrigin);
                put(params, "scale_factor", scaleOrigin);
                break;
            case "lambert_azimuthal_equal_area":
                method = "Lambert_Azimuthal_Equal_Area";
                put(params, "latitude_of_center", lat0);
                put(params, "longitude_of_center", lonOrigin);
                break;
            case "orthographic":
                method = "Orthographic";
                put(params, "latitude_of_origin", lat0);
                put(params, "central_meridian", lonOrigin);
                break;
            default:
                // Any other name, the empty one included, fails here, so getCerpCRS throws and
                // hasCerpCRS returns false.
                throw new FactoryException("Unsupported grid mapping: " + name);
        }
        Double fe = number(p_Mapping, "false_easting", 0);
        Double fn = number(p_Mapping, "false_northing", 0);
        // False easting and northing are always written, as 0.0 when absent, and are left in axis
        // units: with km axes, false_easting = 500 means 500 km, because the UNIT below scales by
        // 1000.
        params.put("false_easting", fe == null ? 0.0 : fe);
        params.put("false_northing", fn == null ? 0.0 : fn);
        // The PROJCS is named after the mapping variable's short name.
        StringBuilder wkt = new StringBuilder("PROJCS[\"").append(p_Mapping.getShortName()).append("\",")
            .append(geogcs).append(",PROJECTION[\"").append(method).append("\"]");
        for (Map.Entry<String, Double> param : params.entrySet()) {
            wkt.append(",PARAMETER[\"").append(param.getKey()).append("\",").append(param.getValue()).append(']');
        }
        // Only two units are ever written: Meter for a factor of 1, and Kilometer otherwise, for
        // example UNIT["Kilometer",1000.0]].
        wkt.append(",UNIT[\"").append(p_ToMeter == 1 ? "Meter" : "Kilometer").append("\",").append(p_ToMeter).append("]]");
        return wkt.toString();
    }
}
